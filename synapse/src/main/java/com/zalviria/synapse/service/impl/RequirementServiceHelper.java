/*
 * Resolves the test cases linked to a requirement and to all of its descendant requirements, and
 * counts run outcomes for them. getCoveredTestCases collects the linked ids through the recursive
 * getAllTransitiveTestCaseIds and keeps only the test plan members whose test case is in that
 * list. getAllTransitiveTestCases does the same walk, filters children and test cases by view
 * permission, and fills a set that the caller passes in. getRunStatistics counts the passed,
 * failed, not-tested and blocked runs of given test cases within one test plan. Each lookup method
 * rejects a null or unresolvable requirement id with an InvalidDataException that carries a
 * localized message.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.RunStatBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.manager.ReqTestCaseLinkManager;
import com.zalviria.synapse.manager.TestRunManager;
import com.zalviria.synapse.util.PluginUtil;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.manager.RequirementManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class RequirementServiceHelper {

    private static final Logger log = Logger.getLogger(RequirementServiceHelper.class);

    /**
     * Taken from ComponentAccessor when the object is built, unlike the injected collaborators; it
     * is used only to check that a requirement id resolves to an issue.
     */
    private IssueManager issueManager = ComponentAccessor.getIssueManager();
    private final RequirementManager requirementManager;
    private final ReqTestCaseLinkManager reqTestCaseLinkManager;
    private final I18nHelper i18n;
    /**
     * Supplies the configured display names of issue types, which are inserted into the "no input"
     * error messages.
     */
    private final SynapseConfig synapseConfig;

    public RequirementServiceHelper(RequirementManager requirementManager, ReqTestCaseLinkManager reqTestCaseLinkManager, SynapseConfig synapseConfig, I18nHelper i18n) {
        this.requirementManager = requirementManager;
        this.reqTestCaseLinkManager = reqTestCaseLinkManager;
        this.synapseConfig = synapseConfig;
        this.i18n = i18n;
    }

    /**
     * Returns the issues of the members whose test case id is linked to the requirement, directly
     * or through any descendant, in tpMembers order. Checks run in this order: null requirement,
     * unresolvable requirement, null tpMembers. An empty tpMembers gives an empty list. Example:
     * linked ids [5, 7] and members with tcIds 5, 6, 7 give the issues for 5 and 7, minus any that
     * PluginUtil.getValidatedIssue returns as null.
     */
    public List<Issue> getCoveredTestCases(Long requirement, List<TestPlanMemberOutputBean> tpMembers) throws InvalidDataException {
        log.info("Retrieves the testcases for the requirement :" + requirement);

        if (requirement != null) {
            Issue currentReqIssue = issueManager.getIssueObject(requirement);
            if (currentReqIssue != null) {
                if (tpMembers != null) {
                    // The hierarchy is walked once, before the loop, and each member is then
                    // checked with a linear List.contains scan; duplicate ids in the list do not
                    // change the result.
                    List<Long> linkedTcs = getAllTransitiveTestCaseIds(requirement);
                    if (log.isDebugEnabled()) {
                        log.debug("Linked Testcases :" + linkedTcs);
                    }
                    List<Issue> testPlanMembers = new ArrayList<Issue>();
                    for (TestPlanMemberOutputBean tpMember : tpMembers) {
                        if (linkedTcs.contains(tpMember.getTcId())) {
                            // A member whose id does not validate is skipped, and the call does
                            // not fail.
                            Issue tcIssue = PluginUtil.getValidatedIssue(tpMember.getTcId());
                            if (tcIssue != null) {
                                testPlanMembers.add(tcIssue);
                            }
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Test Plan members are :" + testPlanMembers);
                    }
                    return testPlanMembers;
                } else {
                    log.debug("Testplan is received NULL");
                    throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.TEST_PLAN.getKey())));
                }
            } else {
                log.debug("Invalid Req id:" + requirement);
                throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", requirement));
            }
        } else {
            log.debug("Requirment is received NULL");
            throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
    }

    /**
     * Collects ids depth-first: the requirement's own test case ids come first, then each child's
     * subtree in getChildren order. The result is a List, so an id linked at several levels
     * appears more than once. Every level checks its id again, so a single child id that does not
     * resolve throws for the whole walk.
     */
    private List<Long> getAllTransitiveTestCaseIds(Long requirement) throws InvalidDataException {
        log.info("Retrieves transitive test cases for the requirement :" + requirement);
        List<Long> trasitiveTestCases = new ArrayList<Long>();

        if (requirement != null) {
            Issue currentReqIssue = issueManager.getIssueObject(requirement);
            if (currentReqIssue != null) {
                List<ReqRelationOutputBean> children = requirementManager.getChildren(currentReqIssue.getId());
                if (children != null && children.size() > 0) {
                    // add the test cases of the parent too, as parent also can be assigned to testers and run in the plans
                    trasitiveTestCases.addAll(reqTestCaseLinkManager.getTestCaseIds(requirement));
                    for (ReqRelationOutputBean childReq : children) {
                        // The recursive call either returns a list or throws, so this check only
                        // skips empty subtrees.
                        List<Long> testCases = getAllTransitiveTestCaseIds(childReq.getChild());
                        if (testCases != null && testCases.size() > 0) {
                            trasitiveTestCases.addAll(testCases);
                        }
                    }
                } else {
                    //when no children, only add the parent requirement's Test cases
                    trasitiveTestCases.addAll(reqTestCaseLinkManager.getTestCaseIds(requirement));
                }
                return trasitiveTestCases;
            } else {
                log.debug("Invalid Req id:" + requirement);
                throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", requirement));
            }
        } else {
            log.debug("Requirment is received NULL");
            throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }

    }

    /**
     * Counts the runs of each covered test case inside test plan tpId, but only runs whose cycle
     * status is exactly "Active" or "Completed". Run statuses are compared case-sensitively with
     * the enum names, and any other status is ignored. An empty coveredTestCases gives an all-zero
     * bean. Example: a PASSED run in an Active cycle, a FAILED run in a Completed cycle and a
     * PASSED run in a cycle with any other status give passed 1 and failed 1.
     */
    public RunStatBean getRunStatistics(TestRunManager testRunManager, Long requirement, Long tpId, List<Issue> coveredTestCases) throws InvalidDataException {
        log.debug("Retrieving run statistics for the requirement:" + requirement + " in testplan:" + tpId);
        RunStatBean stat = new RunStatBean();
        for (Issue tc : coveredTestCases) {
            List<TestRunOutputBean> testRuns = testRunManager.getTestRuns(tpId, tc.getId());
            for (TestRunOutputBean tRun : testRuns) {
                String cycleStatus = tRun.getCycle().getStatus();
                if ("Active".equals(cycleStatus) || "Completed".equals(cycleStatus)) {
                    if (TestRunStatusEnum.PASSED.getName().equals(tRun.getStatus())) {
                        stat.incrementPassed();
                    } else if (TestRunStatusEnum.FAILED.getName().equals(tRun.getStatus())) {
                        stat.incrementFailed();
                    } else if (TestRunStatusEnum.NOT_TESTED.getName().equals(tRun.getStatus())) {
                        stat.incrementNotTested();
                    } else if (TestRunStatusEnum.BLOCKED.getName().equals(tRun.getStatus())) {
                        stat.incrementBlocked();
                    }
                }
            }
        }
        return stat;
    }

    // Recursive method to get all the sub-requirements hierarchy(child-> sub-child ...)
    // and corresponding test case

    public Set<Issue> getAllTransitiveTestCases(Set<Issue> trasitiveTestCases, Long requirementId) throws InvalidDataException {
        // The caller's set is filled in place and returned, so the same instance passes through
        // every recursive call, and a test case linked at several levels is kept once. Children
        // and test cases both go through convertToIssueObjectsWithViewPermission, so the walk does
        // not descend into a child requirement that this call drops.
        log.info("Retrieves transitive test cases for the requirement :" + requirementId);
        if (requirementId != null) {
            Issue currentReqIssue = issueManager.getIssueObject(requirementId);
            if (currentReqIssue != null) {
                List<ReqRelationOutputBean> childrenRelations = requirementManager.getChildren(requirementId);
                if (childrenRelations != null && childrenRelations.size() > 0) {
                    List<Long> childIds = getIds(childrenRelations);
                    List<Issue> children = PluginUtil.convertToIssueObjectsWithViewPermission(childIds);
                    // add the test cases of the parent to the trasitiveTestCases list too,
                    // as parent also can be assigned to testers and run in the plans
                    trasitiveTestCases.addAll(PluginUtil.convertToIssueObjectsWithViewPermission(reqTestCaseLinkManager.getTestCases(requirementId)));
                    if (children != null && children.size() > 0) {
                        for (Issue childReq : children) {
                            // The returned set is the accumulator itself, so the recursive call
                            // has already added the child's test cases before this addAll runs.
                            Set<Issue> testCases = getAllTransitiveTestCases(trasitiveTestCases, childReq.getId());
                            if (testCases != null && testCases.size() > 0) {
                                trasitiveTestCases.addAll(testCases);
                            }
                        }
                    }
                } else {
                    // add the parent requirement's test case to list
                    trasitiveTestCases.addAll(PluginUtil.convertToIssueObjectsWithViewPermission(reqTestCaseLinkManager.getTestCases(requirementId)));
                }
                return trasitiveTestCases;
            } else {
                log.debug("Invalid Req id:" + requirementId);
                throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", requirementId));
            }
        } else {
            log.debug("Requirment is received NULL");
            throw new InvalidDataException(i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey())));
        }
    }

    /**
     * Keeps child ids in relation order, including any duplicates.
     */
    private List<Long> getIds(List<ReqRelationOutputBean> relations) {
        List<Long> childIds = new ArrayList<Long>();
        for (ReqRelationOutputBean relation : relations) {
            childIds.add(relation.getChild());
        }
        return childIds;
    }
}
