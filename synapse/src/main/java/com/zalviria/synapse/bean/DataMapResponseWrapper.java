/*
 * JAXB root element that carries up to three labelled values, each a String key paired with an
 * untyped Object, for a response body. The slots are independent fields with plain getters and
 * setters. Nothing checks that a key is set when its value is, and unset slots stay null.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DataMapResponseWrapper {
    @XmlElement
    private String data1Key;
    /**
     * Declared as Object, so the marshalled form depends on the runtime type of whatever is stored
     * here.
     */
    @XmlElement
    private Object data1;
    @XmlElement
    private String data2Key;
    @XmlElement
    private Object data2;
    @XmlElement
    private String data3Key;
    @XmlElement
    private Object data3;
    
    public String getData1Key() {
        return data1Key;
    }
    public void setData1Key(String data1Key) {
        this.data1Key = data1Key;
    }
    public Object getData1() {
        return data1;
    }
    public void setData1(Object data1) {
        this.data1 = data1;
    }
    public String getData2Key() {
        return data2Key;
    }
    public void setData2Key(String data2Key) {
        this.data2Key = data2Key;
    }
    public Object getData2() {
        return data2;
    }
    public void setData2(Object data2) {
        this.data2 = data2;
    }
    public String getData3Key() {
        return data3Key;
    }
    public void setData3Key(String data3Key) {
        this.data3Key = data3Key;
    }
    public Object getData3() {
        return data3;
    }
    public void setData3(Object data3) {
        this.data3 = data3;
    }

}
