/*
 * Holds two maps from string keys to Boolean flags, one for test case links and one for child
 * requirement links.
 */
package com.zalviria.synapserm.bean;

import java.util.HashMap;
import java.util.Map;

public class SuspectBean {
    
    /**
     * Both maps start as empty HashMaps, so the getters return a usable map unless a setter stored
     * null. Callers can put entries into the returned map directly.
     */
    private Map<String, Boolean> testCaseLinkWithFlag = new HashMap<String, Boolean>();
    
    private Map<String, Boolean> childReqLinkWithFlag = new HashMap<String, Boolean>();

    public Map<String, Boolean> getTestCaseLinkWithFlag() {
        return testCaseLinkWithFlag;
    }

    public void setTestCaseLinkWithFlag(Map<String, Boolean> testCaseLinkWithFlag) {
        this.testCaseLinkWithFlag = testCaseLinkWithFlag;
    }

    public Map<String, Boolean> getChildReqLinkWithFlag() {
        return childReqLinkWithFlag;
    }

    public void setChildReqLinkWithFlag(Map<String, Boolean> childReqLinkWithFlag) {
        this.childReqLinkWithFlag = childReqLinkWithFlag;
    }
    
}
