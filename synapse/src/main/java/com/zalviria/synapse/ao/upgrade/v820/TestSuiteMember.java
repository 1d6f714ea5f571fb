/*
 * Entity placing a required member id in a TestSuite, with memberType set to TYPE_TESTCASE (0) or
 * TYPE_TESTSUITE (1) and inherited sequence columns.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testsuitemember")
public interface TestSuiteMember extends SequenceEntity {
    
    Integer TYPE_TESTCASE = 0;
    Integer TYPE_TESTSUITE = 1;
    
    @NotNull
    TestSuite getTestSuite();
    void setTestSuite(TestSuite testSuiteId);
    
    @NotNull
    Long getMemberId();
    void setMemberId(Long memberId);
    
    @NotNull
    Integer getMemberType();
    void setMemberType(Integer memberType);
}
