package com.zalviria.synapse.core.tree.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One filter choice of a tree. Applied as a filter, key is the filter type (sprint, fix version,
 * component) and value the id; offered as a choice, key is the id and value its display name.
 */
@XmlRootElement
public class TreeFilterItem {

    @XmlElement
    private String key;
    @XmlElement
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
