/*
 * Entity for the testsuite table: a named suite with an optional project id and a required state.
 * ENABLED (1) and DISABLED (0) are the state values; members and labels are found through their
 * getTestSuite references.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testsuite")
public interface TestSuite extends Entity {
    
    /**
     * Interface constants are implicitly public static final; since they are boxed Integers,
     * compare state values with equals.
     */
    Integer ENABLED = 1;
    Integer DISABLED = 0;
    
    @NotNull
    String getName();
    void setName(String name);
    
    Long getProjectId();
    void setProjectId(Long projectId);
    
    @NotNull
    Integer getState();
    void setState(Integer state);
    
    @OneToMany(reverse="getTestSuite")
    TestSuiteMember[] getMembers();
    
    @OneToMany(reverse="getTestSuite")
    TestSuiteLabel[] getLabels();
    
}
