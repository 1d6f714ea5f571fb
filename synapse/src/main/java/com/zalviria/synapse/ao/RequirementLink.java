/*
 * Sequenced entity that links two requirement ids as parent and child, held as plain Long values
 * with no foreign keys.
 */
package com.zalviria.synapse.ao;

public interface RequirementLink extends SequenceEntity {

    Long getParentReq();
    void setParentReq(Long parentReq);
    
    Long getChildReq();
    void setChildReq(Long childReq);
}
