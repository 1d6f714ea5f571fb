package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The core HTML wrapper plus one extra value (for example the id of a row just created).
 */
@XmlRootElement
public class HtmlResponseWrapper extends com.zalviria.synapse.core.common.bean.HtmlResponseWrapper {

    @XmlElement
    private String data1;

    public HtmlResponseWrapper(String html) {
        super(html);
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }
}
