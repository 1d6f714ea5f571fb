package com.zalviria.synapse.core.tree.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A link or button on a tree item (the issue-key prefix anchor or one of the item's actions):
 * where it points, how it looks and what it runs on click.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TreeActionBean {

    @XmlElement
    private String id;
    @XmlElement
    private String name;
    @XmlElement
    private String title;
    @XmlElement
    private String href;
    @XmlElement
    private String onClick;
    /** CSS classes of the link itself. */
    @XmlElement
    private String actionClass;
    /** Image shown in front of the name, e.g. the issue type icon URL. */
    @XmlElement
    private String actionImage;
    /** Shown as an icon (iconClass) instead of its name. */
    @XmlElement
    private boolean icon;
    @XmlElement
    private String iconClass;
    @XmlElement
    private String style;
    /** Extra HTML attributes, in insertion order; null until the first addAttribute. */
    @XmlElement
    private Map<String, String> attributes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getOnClick() {
        return onClick;
    }

    public void setOnClick(String onClick) {
        this.onClick = onClick;
    }

    public String getActionClass() {
        return actionClass;
    }

    public void setActionClass(String actionClass) {
        this.actionClass = actionClass;
    }

    public String getActionImage() {
        return actionImage;
    }

    public void setActionImage(String actionImage) {
        this.actionImage = actionImage;
    }

    public boolean isIcon() {
        return icon;
    }

    public void setIcon(boolean icon) {
        this.icon = icon;
    }

    public String getIconClass() {
        return iconClass;
    }

    public void setIconClass(String iconClass) {
        this.iconClass = iconClass;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void addAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new LinkedHashMap<String, String>();
        }
        attributes.put(key, value);
    }
}
