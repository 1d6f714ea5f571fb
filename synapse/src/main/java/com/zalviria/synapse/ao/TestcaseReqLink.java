/*
 * Active Objects entity pairing a test case id with a requirement id; @Preload loads both columns
 * eagerly whenever rows are fetched.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface TestcaseReqLink extends Entity {
    Long getTcId();
    void setTcId(Long tcId);
    
    Long getReqId();
    void setReqId(Long reqId);
}
