/*
 * Sequenced entity in table testplanmember that pairs a plan id with a test case id, both
 * required, plus a tester id; @Preload loads all its columns eagerly.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testplanmember")
@Preload
public interface TestPlanMember extends SequenceEntity {
    
    @NotNull Long getTpId();
    void setTpId(Long planId);

    @NotNull Long getTcId();
    void setTcId(Long caseId);

    /**
     * Marked deprecated; getTesterId holds a numeric user id next to this string.
     */
    @Deprecated
    String getTesterName();
    @Deprecated
    void setTesterName(String name);
    
    Long getTesterId();
    void setTesterId(Long userId);
}
