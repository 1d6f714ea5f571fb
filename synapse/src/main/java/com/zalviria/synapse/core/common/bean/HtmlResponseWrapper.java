package com.zalviria.synapse.core.common.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Carries an HTML fragment (or a short status text such as "success") back to the page as JSON.
 */
@XmlRootElement
public class HtmlResponseWrapper {

    @XmlElement
    private String html;

    public HtmlResponseWrapper() {
    }

    public HtmlResponseWrapper(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
