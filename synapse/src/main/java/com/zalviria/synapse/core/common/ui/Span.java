package com.zalviria.synapse.core.common.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One small display element of a row (a badge, a label, a link or a canvas): its text, style,
 * HTML attributes and JavaScript event handlers, rendered on the page by the client.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Span {

    @XmlElement
    private String id;
    @XmlElement
    private String name;
    @XmlElement
    private String title;
    @XmlElement
    private String style;
    @XmlElement
    private String cssClass;
    @XmlElement
    private String href;
    /** The element to render, e.g. "canvas"; unset means a plain span. */
    @XmlElement
    private String displayType;
    /** Rendered as a link to href. */
    @XmlElement
    private boolean anchor;
    /** Rendered as a text box holding the name. */
    @XmlElement
    private boolean textBox;
    @XmlElement
    private boolean readOnly;
    /** Extra HTML attributes, in insertion order. */
    @XmlElement
    private Map<String, String> attributes = new LinkedHashMap<String, String>();
    /** Event name (e.g. "onclick") to JavaScript handler, in insertion order. */
    @XmlElement
    private Map<String, String> events = new LinkedHashMap<String, String>();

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

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getCssClass() {
        return cssClass;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public boolean isAnchor() {
        return anchor;
    }

    public void setAnchor(boolean anchor) {
        this.anchor = anchor;
    }

    public boolean isTextBox() {
        return textBox;
    }

    public void setTextBox(boolean textBox) {
        this.textBox = textBox;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void addAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public Map<String, String> getEvents() {
        return events;
    }

    public void setEvents(Map<String, String> events) {
        this.events = events;
    }

    public void addEvent(String event, String handler) {
        events.put(event, handler);
    }
}
