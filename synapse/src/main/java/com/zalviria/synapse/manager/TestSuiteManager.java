/*
 * Declares the operations on test suites: adding, editing and removing suites, managing their
 * members and labels, walking up to parent and root suites, and finding suites by project, name,
 * ids, test case, cycle or plan. Suite state is an Integer in edit but a boolean in the
 * state-filtered lookups.
 */
package com.zalviria.synapse.manager;

import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;

import java.util.Collection;
import java.util.List;

/**
 * Suite and member ids are Integer, while project and test case ids are Long. Boxed types
 * do not widen, so an Integer suite id cannot be passed where a Long is declared.
 */
public interface TestSuiteManager {
    List<TestSuiteOutputBean> getAllRootTestSuites(Long projectId);

    TestSuiteOutputBean getTestSuite(Integer id);

    List<String> getTestSuiteMemberNamesComplete(Integer suiteId);

    List<Integer> getTestSuiteMemberIds(Integer suiteId);

    TestSuiteOutputBean add(Long projectId, String testSuiteName);

    boolean isValidTestSuite(Integer suiteId);

    TestSuiteOutputBean getRootTestSuiteForMemberSuite(Integer memberSuiteId);

    TestSuiteMemberOutputBean getMember(Integer memberId);

    /**
     * The parent is an Integer suite id, while the member is a Long id with its kind given as a
     * separate Integer memberType.
     */
    TestSuiteMemberOutputBean addMember(Integer parentSuiteId, Long memberId, Integer memberType);

    Integer getParentTestSuiteId(Integer memberId);

    TestSuiteMemberOutputBean getMemberRepresentation(Integer testSuiteId);

    /**
     * state is an Integer here, while getRootTestSuitesByState and getTestSuitesForTestCase filter
     * on a boolean state.
     */
    void edit(Integer suiteId, String name, Long projectId, Integer state);

    void remove(Integer testSuiteId);

    /**
     * Both ids are suite member ids, and the call returns a member bean rather than a suite.
     */
    TestSuiteMemberOutputBean reorderMembers(Integer suiteMemberId, Integer refSuiteMemberId);

    TestSuiteOutputBean getRootTestSuite(Integer memberId);

    TestSuiteOutputBean getParentTestSuite(Integer memberId);

    void addLabel(Integer suiteId, String label);

    void removeLabel(Integer labelId);

    /**
     * projectId is Long here, unlike the Integer suite ids used elsewhere in this interface, so
     * an Integer value needs an explicit conversion.
     */
    List<TestSuiteOutputBean> getTestSuites(Long projectId, String testSuiteName);

    List<TestSuiteOutputBean> getApplicableTestSuitesForMembership(Integer id);

    List<TestSuiteMemberOutputBean> getSuiteTypeTestSuiteMembers();

    List<TestSuiteOutputBean> getTestSuitesInTestCase(Long testCaseId);

    String getRootPathName(Integer suiteId, String suiteName);

    List<TestSuiteOutputBean> getRootTestSuitesByState(Long projectId, boolean state);

    TestSuiteOutputBean getTestSuiteComplete(Integer id, ApplicationUser user);

    List<TestSuiteOutputBean> getTestSuitesForTestCase(Long testCaseId, Long projectId, boolean state);

    /**
     * projectId is a String in this method and in getTestSuitesForIds, unlike the Long project ids
     * elsewhere.
     */
    List<TestSuiteOutputBean> getTestSuitesForName(String testSuiteName, String projectId);

    /**
     * All the ids arrive in one String, and this signature does not fix their separator.
     */
    List<TestSuiteOutputBean> getTestSuitesForIds(String ids, String projectId);

    TestSuiteOutputBean getTestSuiteBean(Integer suiteId);

    List<TestSuiteOutputBean> getRootSuiteEntities();

    String getRootPath(Integer id);

    List<Long> getTestCasesForTestSuite(Integer suiteId);

    boolean isValidMember(Integer memberId);

    void removeMember(Integer memberId);

    boolean isValidLabel(Integer labelId);

    /**
     * This overload removes a member by suite and test case instead of by member id.
     */
    void removeMember(Integer suiteId, Long testCaseId);

    List<TestSuiteMemberOutputBean> getTestSuiteMembersOfCycle(Integer suiteId, Integer testCycleId, ApplicationUser user);

    TestSuiteMemberOutputBean getTestSuiteMemberOfCycle(Integer testSuiteId, Integer testCycleId, Long testCaseId);

    Collection<TestSuiteMemberOutputBean> getTestSuiteMembersOfPlan(Integer testSuiteId, Long testPlanId);

    /**
     * Returns an int count for the same suite and plan pair that getTestSuiteMembersOfPlan takes.
     */
    int getTestSuiteMembersCountOfPlan(Integer testSuiteId, Long testPlanIssueId);
}
