/*
 * Active Objects entity in table testsuite with a required name and integer state and an optional
 * project id; members and labels are child rows that point back through getTestSuite.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testsuite")
public interface TestSuite extends Entity {

    @NotNull String getName();
    void setName(String name);

    Long getProjectId();
    void setProjectId(Long projId);

    @NotNull Integer getState();
    void setState(Integer e);

    @OneToMany(reverse = "getTestSuite")
    TestSuiteMember[] getMembers();

    @OneToMany(reverse = "getTestSuite")
    TestSuiteLabel[] getLabels();

}
