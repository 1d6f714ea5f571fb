/*
 * Base entity adding two required integer columns, sequence (default 0) and seqBalancer (default
 * 1024), inherited by RequirementLink, TestPlanMember, TestStep and TestSuiteMember.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface SequenceEntity extends Entity {
    
    @NotNull
    @Default("0")
    Integer getSequence();
    void setSequence(Integer sequence);
    
    /**
     * UpgradeTask820 passes these same defaults explicitly when it creates RequirementLink rows.
     */
    @NotNull
    @Default("1024")
    Integer getSeqBalancer();
    void setSeqBalancer(Integer seqBalancer);
    
}
