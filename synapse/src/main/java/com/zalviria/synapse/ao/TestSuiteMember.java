/*
 * Active Objects entity for the testsuitemember table that ties one required TestSuite to a member
 * id and a member type, both required; the member id column is indexed for lookups.
 */
package com.zalviria.synapse.ao;

import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testsuitemember")
public interface TestSuiteMember extends SequenceEntity {
    
    @NotNull
    TestSuite getTestSuite();
    void setTestSuite(TestSuite testSuiteId);
    
    @NotNull
    @Indexed
    Long getMemberId();
    void setMemberId(Long memberId);
    
    @NotNull
    Integer getMemberType();
    void setMemberType(Integer memberType);
    
}
