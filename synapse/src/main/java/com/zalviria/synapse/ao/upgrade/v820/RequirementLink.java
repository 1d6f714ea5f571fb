/*
 * Entity linking a parent requirement id to a child requirement id; UpgradeTask820 writes parent 0
 * as the default relation.
 */
package com.zalviria.synapse.ao.upgrade.v820;

public interface RequirementLink extends SequenceEntity {
    
    
    Long getParentReq();
    void setParentReq(Long parentReq);
    
    Long getChildReq();
    void setChildReq(Long childReq);
    
}
