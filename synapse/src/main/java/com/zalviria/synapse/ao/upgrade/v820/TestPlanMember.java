/*
 * Entity for the testplanmember table placing a required test case id in a required test plan id,
 * with an optional tester name and inherited sequence columns.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testplanmember")
public interface TestPlanMember extends SequenceEntity {
    
    @NotNull
    Long getTpId();
    void setTpId(Long tpId);
    
    @NotNull
    Long getTcId();
    void setTcId(Long tcId);
    
    String getTesterName();
    void setTesterName(String testerName);
}
