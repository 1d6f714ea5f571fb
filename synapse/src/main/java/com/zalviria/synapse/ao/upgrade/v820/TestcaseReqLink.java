/*
 * Entity pairing a test case id with a requirement id; neither column is declared non-null.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import net.java.ao.Entity;

public interface TestcaseReqLink extends Entity {
    Long getTcId();
    void setTcId(Long tcId);
    
    Long getReqId();
    void setReqId(Long reqId);
}
