package com.zalviria.synapserm.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The core HTML wrapper plus the name of the item the fragment shows (for example a baseline).
 */
@XmlRootElement
public class HtmlResponseWrapper extends com.zalviria.synapse.core.common.bean.HtmlResponseWrapper {

    @XmlElement
    private String name;

    public HtmlResponseWrapper(String html) {
        super(html);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
