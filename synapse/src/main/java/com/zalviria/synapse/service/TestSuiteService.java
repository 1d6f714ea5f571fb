/*
 * Declares the test suite operations that callers program against, with no behaviour of its own,
 * so storage and validation belong wholly to implementations. Results come back as output beans,
 * plain ids and counts, booleans, or Jira Issue lists. Several names are overloaded so that one
 * operation serves both single and bulk input. Member lookups can be narrowed by an Integer cycle
 * id together with an ApplicationUser, or by a Long plan id, and each of these list queries has a
 * matching count query.
 */
package com.zalviria.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.CloneParamBean;
import com.zalviria.synapse.bean.TestSuiteInputBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.enums.TestSuiteStateEnum;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every operation declares the checked InvalidDataException, so callers must handle it. Suite and
 * cycle ids are Integer, while project, test case and plan ids are Long.
 */
public interface TestSuiteService {

      /**
       * The plain, detailed and disabled root-suite queries all take only a project id, so any
       * difference in what they return is decided by the implementation.
       */
      List<TestSuiteOutputBean> getAllRootTestSuites(Long projectId) throws InvalidDataException;
      
      List<TestSuiteOutputBean> getAllRootTestSuitesWithDetails(Long projectId) throws InvalidDataException;

      List<TestSuiteOutputBean> getAllRootDisabledTestSuitesWithDetails(Long projectId) throws InvalidDataException;

      TestSuiteOutputBean getTestSuite(Integer testSuiteId) throws InvalidDataException;

      /**
       * In the signature this differs from getTestSuite only by the ApplicationUser, which is
       * handed to the implementation with the suite id.
       */
      TestSuiteOutputBean getTestSuiteComplete(Integer testSuiteId, ApplicationUser applicationUser) throws InvalidDataException;

      /**
       * A sub suite is created from a TestSuiteInputBean, while a root suite needs only a project
       * id and a String, so the two creation paths take different inputs.
       */
      TestSuiteOutputBean addSubTestSuite(TestSuiteInputBean subTestSuiteInput) throws InvalidDataException;

      TestSuiteOutputBean addRootTestSuite(Long projectId, String testSuiteStr) throws InvalidDataException;

      /**
       * memberId is a Long here, but removeMember and reorderMembers take Integer member ids, so
       * an id cannot be passed between them without conversion.
       */
      TestSuiteMemberOutputBean addMember(Integer testSuiteId, Long memberId, TestSuiteMemberTypeEnum memberType) throws InvalidDataException;

      /**
       * Same parameters as the three-argument addMember, plus the ApplicationUser passed through
       * to the implementation.
       */
      TestSuiteMemberOutputBean addMember(Integer testSuiteId, Long memberId, TestSuiteMemberTypeEnum memberType, ApplicationUser loggedInAppUser) throws InvalidDataException;

      TestSuiteOutputBean getRootTestSuiteForMemberSuite(Integer memberTestSuiteId) throws InvalidDataException;

      Integer getParentTestSuiteId(Integer memberId) throws InvalidDataException;

      TestSuiteMemberOutputBean getMemberRepresentation(Integer testSuiteId) throws InvalidDataException;
      
    /**
     * editSubTestSuite returns a member bean, whereas edit returns nothing and also takes a
     * project id; both take the suite id, a name and a TestSuiteStateEnum.
     */
    TestSuiteMemberOutputBean editSubTestSuite(Integer testSuiteId, String testSuiteName, TestSuiteStateEnum testSuiteState) throws InvalidDataException;

      void edit(Integer testSuiteId, String testSuiteName, Long projectId, TestSuiteStateEnum testSuiteState) throws InvalidDataException;

      TestSuiteMemberOutputBean getMember(Integer memberId) throws InvalidDataException;

      void remove(Integer testSuiteId) throws InvalidDataException;

      /**
       * sibling is a plain String, so its allowed values are checked by the implementation, not by
       * the compiler.
       */
      TestSuiteMemberOutputBean reorderMembers(Integer srcMemberId, Integer tgtMemberId, String sibling) throws InvalidDataException;

      TestSuiteOutputBean getParentTestSuite(Integer memberId) throws InvalidDataException;

      Integer getMemberCount(Integer testSuiteId) throws InvalidDataException;

      /**
       * action is a plain String here as well, and the outcome is reported only as a boolean.
       */
      boolean copyTestCases(Set<TestSuiteMemberOutputBean> testSuiteMembers, Integer targetTestSuiteId, String action) throws InvalidDataException;

      TestSuiteOutputBean getRootTestSuite(Integer memberId) throws InvalidDataException;

      List<Issue> getTestCasesForTestSuite(Integer testSuiteId) throws InvalidDataException;

      void addLabel(Integer testSuiteId, String labelName) throws InvalidDataException;

      void removeLabel(Integer testSuiteLabelId) throws InvalidDataException;

      /**
       * The two bulk addMember forms differ by which side is a list: many member ids into one
       * suite, or one member id into many suites. Unlike the single-member forms, both return
       * void.
       */
      void addMember(Integer testSuiteId, List<Long> memberIds, TestSuiteMemberTypeEnum memberType) throws InvalidDataException;

      void addMember(List<Integer> testSuiteIds, Long memberId, TestSuiteMemberTypeEnum memberType) throws InvalidDataException;

      /**
       * The one-argument removeMember takes an Integer member id, while the two-argument form
       * names a suite and a Long test case id; Java picks between them by the number of arguments.
       */
      void removeMember(Integer memberId) throws InvalidDataException;

      void removeMember(Integer testSuiteId, Long testCaseId) throws InvalidDataException;

      List<TestSuiteOutputBean> getTestSuites(Long projectId, String testSuiteName) throws InvalidDataException;

      List<TestSuiteOutputBean> getApplicableTestSuitesForMembership(Integer testSuiteId) throws InvalidDataException;

      List<TestSuiteOutputBean> getTestSuitesInTestCase(Long testCaseId) throws InvalidDataException;

      String getRootPathName(TestSuiteOutputBean testSuiteOutputBean) throws InvalidDataException;

      /**
       * onlyActiveTestSuites is a two-way switch; what a false value returns is left to the
       * implementation.
       */
      List<TestSuiteOutputBean> getRootTestSuitesByState(Long projectId, boolean onlyActiveTestSuites) throws InvalidDataException;

      List<TestSuiteOutputBean> getTestSuitesForTestCase(Long testCaseId) throws InvalidDataException;

      List<Issue> getTestCasesBySuiteName(String testSuiteParams, String projectKey) throws InvalidDataException;

      List<TestSuiteOutputBean> getRootTestSuites() throws InvalidDataException;

      String getRootPath(Integer parentTestSuiteId) throws InvalidDataException;

      /**
       * Moves or copies a test suite, or only its direct test cases, under the target test suite.
       * action is "move" or "copy", and item is "testSuite" or "testCases".
       * 
       * @param projectId
       * @param action
       * @param item
       * @throws InvalidDataException 
       */
      boolean copyTestSuite(Integer sourceTestSuiteId, Integer targetTestSuiteId,
            String action, String item, Long projectId) throws InvalidDataException;

      /**
       * Clones the test cases in source test suite to target test suite by copying the test case in jira 
       * and creating the member in target test suite.
       * 
       * @param cloneParam
       * @throws InvalidDataException
       */
      boolean cloneTestCases(CloneParamBean cloneParam) throws InvalidDataException;

      Map<String, Integer> getMemberAndTestSuiteForRootSuite(
            Integer rootTestSuiteId) throws InvalidDataException;

      /**
       * The public modifier is redundant, because every method declared in an interface is
       * implicitly public.
       */
      public List<Integer> getTestSuiteMemberIds(Integer driverRootSuiteId) throws InvalidDataException ;

     List<TestSuiteMemberOutputBean> getTestSuiteMembersOfCycle(
              Integer testSuiteId, Integer cycleId, ApplicationUser applicationUser) throws InvalidDataException;

     /**
      * The transitive list and its count take the same three arguments, so a caller can ask for
      * either one with identical input.
      */
     List<TestSuiteMemberOutputBean> getTransitiveTestCaseMembers(
            Integer testSuiteId, Integer cycleId, ApplicationUser applicationUser) throws InvalidDataException;

     boolean isAlreadyMemberInTree(Integer targetTestSuiteId, Integer sourceRootId, Long memberId) throws InvalidDataException;

     int getTransitiveTestCaseMembersCount(Integer testSuiteId, Integer cycleId,
            ApplicationUser applicationUser) throws InvalidDataException;
     
     /**
      * Unlike the list forms, this returns a single member bean for one Long test case id within
      * the cycle.
      */
     TestSuiteMemberOutputBean getTestSuiteMemberOfCycle(Integer driverRootSuiteId, Integer cycleId, Long testCaseId) throws InvalidDataException;

      /**
       * The plan-scoped queries mirror the cycle ones but take a Long plan id and no user, and
       * each list form has a matching int count form.
       */
      Collection<TestSuiteMemberOutputBean> getTestSuiteMembersOfPlan(
             Integer driverRootSuiteId, Long planId)
             throws InvalidDataException;

      int getTestSuiteMembersCountOfPlan(
            Integer driverRootSuiteId, Long planId)
            throws InvalidDataException;

      Collection<TestSuiteMemberOutputBean> getTestSuiteMembersOfPlanTransitive(
            Integer driverRootSuiteId, Long planId)
            throws InvalidDataException;

      int getTestSuiteMembersCountOfPlanTransitive(
            Integer driverRootSuiteId, Long planId)
            throws InvalidDataException;
}
