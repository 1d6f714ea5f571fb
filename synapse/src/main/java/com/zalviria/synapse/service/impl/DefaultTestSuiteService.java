/*
 * Manages a tree of test suites whose members are either Jira issues used as test cases or other
 * suites, and stores everything through TestSuiteManager. Each public method first checks its ids,
 * names and member types and throws InvalidDataException with a localised message when a check
 * fails; only then does it call the manager. Recursive helpers walk the tree downward to count,
 * collect, re-project or copy members, and upward to find ancestors. Suite creation and renaming
 * reject a name already used by a sibling or by another root, compared ignoring case. Copy, move
 * and clone publish progress fractions up to 1 to ActiveJobService under per-user keys, and
 * cloning polls Jira's asynchronous clone task until it ends before it links the new issue into
 * the target suite.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.bc.issue.CloneIssueCommand;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.CloneParamBean;
import com.zalviria.synapse.bean.TestSuiteInputBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.enums.TestSuiteStateEnum;
import com.zalviria.synapse.handler.IssueCloneHandler;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.manager.TestCaseManager;
import com.zalviria.synapse.manager.TestPlanManager;
import com.zalviria.synapse.manager.TestSuiteManager;
import com.zalviria.synapse.service.ActiveJobService;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.util.PluginUtil;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no mutable state of its own: every field is a final collaborator set once in the
 * constructor, and all tree data is read through TestSuiteManager on each call.
 */
public class DefaultTestSuiteService  implements TestSuiteService{

    /**
     * Shared class logger; most debug messages are built only inside isDebugEnabled checks, so the
     * StringBuilder work is skipped when debug logging is off.
     */
    private static final Logger log = Logger.getLogger(DefaultTestSuiteService.class);

    /**
     * Persistence and tree queries for suites, members and labels; nearly every method here
     * validates its input and then delegates to this manager.
     */
    private final TestSuiteManager testSuiteManager;

    private final ProjectManager projectManager;

    private final IssueManager issueManager;

    /**
     * Turns each error-message key, with its arguments, into the localised text carried by
     * InvalidDataException.
     */
    private final I18nHelper i18n;

    /**
     * Supplies the display text for 'Test Case' in no-input messages and is handed to the clone
     * and requirement-link helpers.
     */
    private final SynapseConfig synapseConfig;

    /**
     * Performs the view-permission checks that filter counts and test case lists and that guard
     * member additions; the one-argument form uses the current context, the two-argument form a
     * given user.
     */
    private final PermissionUtil permissionUtil;

    /**
     * Used to validate clones, through reflection, and to start the asynchronous clone task.
     */
    private final IssueService issueService;

    /**
     * Polled by cloneTestCases for the state and result of each asynchronous clone task.
     */
    private final TaskManager taskManager;

    /**
     * Lists the custom fields for a test case's project and issue type, so that each can be marked
     * for copying in the seven-argument validateClone call.
     */
    private final CustomFieldManager customFieldManager;

    /**
     * Passed to IssueCloneHandler and to the requirement-link helper, and asked for the
     * requirement ids of a test case before it is cloned.
     */
    private final TestCaseManager testCaseManager;

    private final TestPlanManager testPlanManager;

    /**
     * Receives progress values between 0 and 1 under per-user keys while copy, move and clone
     * operations run.
     */
    private final ActiveJobService activeJobService;

    /**
     * Wires the twelve collaborators; none of them is checked for null here, so a missing one
     * fails only when it is first used.
     */
    public DefaultTestSuiteService(IssueService issueService, TaskManager taskManager, TestSuiteManager testSuiteManager, ProjectManager projectManager, I18nHelper i18n, IssueManager issueManager, SynapseConfig synapseConfig, PermissionUtil permissionUtil, CustomFieldManager customFieldManager,
            TestCaseManager testCaseManager, TestPlanManager testPlanManager, ActiveJobService activeJobService) {
        super();
        this.testSuiteManager = testSuiteManager;
        this.projectManager = projectManager;
        this.i18n = i18n;
        this.issueManager = issueManager;
        this.synapseConfig = synapseConfig;
        this.permissionUtil = permissionUtil;
        this.issueService = issueService;
        this.taskManager = taskManager;
        this.customFieldManager = customFieldManager;
        this.testCaseManager = testCaseManager;
        this.testPlanManager = testPlanManager;
        this.activeJobService = activeJobService;
    }

    @Override
    public List<TestSuiteOutputBean> getAllRootTestSuites(Long projectId)
            throws InvalidDataException {

        // Only a null project id is rejected; an id that matches no project goes straight to the
        // manager.
        if(projectId!=null){
            List<TestSuiteOutputBean> rootSuiteBeans = testSuiteManager.getAllRootTestSuites(projectId);
            if (log.isDebugEnabled()) {
                log.debug("getAllRootTestSuites.rootSuiteBeans : "+rootSuiteBeans);
            }
            return rootSuiteBeans;
        }else{
            // Same check and message as the other root listings, so callers can handle all three
            // the same way.
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.projectid"));
        }
    }

    @Override
    public List<TestSuiteOutputBean> getAllRootTestSuitesWithDetails(
            Long projectId) throws InvalidDataException {

        if(projectId!=null){
            // true asks the manager for root suites in one state; the disabled variant below makes
            // the same call with false.
            List<TestSuiteOutputBean> rootSuiteBeans = testSuiteManager.getRootTestSuitesByState(projectId, true);
            if (log.isDebugEnabled()) {
                log.debug("getAllRootTestSuites.rootSuiteBeans : "+rootSuiteBeans);
            }
            for(TestSuiteOutputBean testSuiteOutputBean : rootSuiteBeans){
                // The assignment only rebinds the loop variable; the count still reaches the
                // returned list because getTestSuiteOutputBean sets it on the same bean object.
                testSuiteOutputBean = getTestSuiteOutputBean(testSuiteOutputBean);
            }
            return rootSuiteBeans;
        }else{
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.projectid"));
        }
    }


    @Override
    public List<TestSuiteOutputBean> getAllRootDisabledTestSuitesWithDetails(
            Long projectId) throws InvalidDataException {

        if(projectId!=null){
            // Same flow as the enabled variant, so each returned bean also carries its hierarchy
            // test case count.
            List<TestSuiteOutputBean> rootSuiteBeans = testSuiteManager.getRootTestSuitesByState(projectId, false);
            if (log.isDebugEnabled()) {
                log.debug("getAllRootTestSuites.rootSuiteBeans : "+rootSuiteBeans);
            }
            for(TestSuiteOutputBean testSuiteOutputBean : rootSuiteBeans){
                testSuiteOutputBean = getTestSuiteOutputBean(testSuiteOutputBean);
            }
            return rootSuiteBeans;
        }else{
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.projectid"));
        }
    }

    private TestSuiteOutputBean getTestSuiteOutputBean(
            TestSuiteOutputBean tSuite) {
        // Starts the accumulator at 0 and stores the total for the whole subtree, not just the
        // suite's direct members.
        Integer membercount = getMemberCountRecursive(tSuite,0);
        tSuite.setTestCaseCountForHierarchy(membercount);
        log.debug("membercount for tSuite: "+tSuite.getID()+" is "+membercount);
        return tSuite;
    }

    /**
     * Depth-first count of test cases under a suite, threading the running total through each
     * call. Example: a suite with two viewable test cases and one child suite holding three
     * viewable ones returns 0+2, then 2+3 = 5. Test cases that no longer exist or that the current
     * user cannot view are left out, so the figure depends on who asks.
     */
    public Integer getMemberCountRecursive(TestSuiteOutputBean tSuite,int count){
        List<TestSuiteMemberOutputBean> tsMembers = tSuite.getTestSuiteMembers();
        if(tsMembers!=null && tsMembers.size()>0){
            for(TestSuiteMemberOutputBean tsMember:tsMembers){
                if(TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(tsMember.getMemberType())){
                    // For test-case members the member id is an issue id; it is resolved through
                    // the static ComponentAccessor.
                    Issue issue = ComponentAccessor.getIssueManager().getIssueObject(tsMember.getMemberId());
                    if(issue != null && permissionUtil.hasViewPermission(issue)){
                        count++;
                    }else{
                        if(log.isDebugEnabled()){
                            log.debug("Permission Violation! User does not have view permission on issue:"+issue);
                        }
                    }
                }else if(TestSuiteMemberTypeEnum.TESTSUITE.getValue().equals(tsMember.getMemberType())){
                    // For suite members the member id is a suite id; the child is loaded and the
                    // same total is passed in and taken back, so its test cases add to the
                    // parent's count.
                    count = getMemberCountRecursive(testSuiteManager.getTestSuite(tsMember.getMemberId().intValue()),count);
                }
            }
        }
        return count;
    }

    @Override
    public TestSuiteOutputBean getTestSuite(Integer testSuiteId) throws InvalidDataException {

        // Only null is rejected; an id that matches no suite is left to the manager.
        if(testSuiteId == null){
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));
        }

        return testSuiteManager.getTestSuite(testSuiteId);

    }


    @Override
    public TestSuiteOutputBean getTestSuiteComplete(Integer testSuiteId, ApplicationUser user) throws InvalidDataException {
        log.debug("getTestSuiteComplete starts");
        if(testSuiteId == null){
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));
        }
        // The user is passed to the manager unchanged; only the null id is checked here.
        TestSuiteOutputBean testSuiteBean = testSuiteManager.getTestSuiteComplete(testSuiteId, user);
        log.debug("getTestSuiteComplete completed");
        return testSuiteBean;
    }

    @Override
    public TestSuiteOutputBean addSubTestSuite(TestSuiteInputBean testSuiteInputBean) throws InvalidDataException {

        // A null bean and a missing parent id produce the same no-testsuiteid message; a missing
        // name produces the name message.
        if(testSuiteInputBean == null){
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));
        }

        if(testSuiteInputBean!=null && testSuiteInputBean.getParentSuiteId()==null){
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));
        }

        if(testSuiteInputBean!=null && testSuiteInputBean.getTestSuiteName()==null){
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.name"));
        }

        // Names of the parent's current child suites, used to keep sibling names unique.
        List<String> subTestSuites = getMemberTestSuiteNames(testSuiteInputBean.getParentSuiteId());

        if (subTestSuites!=null && subTestSuites.size()>0) {
            // The candidate is trimmed and upper-cased before the lookup, so ' smoke ' is checked
            // as 'SMOKE'.
            if(!subTestSuites.contains(testSuiteInputBean.getTestSuiteName().trim().toUpperCase())){
                // add creates the suite from the project id and the name alone; the parent id
                // serves only for the name check, and linking the new suite under the parent is
                // left to the caller, as copyTestSuiteTree does with addMember.
                return add(testSuiteInputBean.getProjectId(), testSuiteInputBean.getTestSuiteName());
            } else {
                log.warn("Test Suite Name already exists - cannot add");
                throw new InvalidDataException(
                        i18n.getText("errormessage.testsuite.validation.name.exists",testSuiteInputBean.getTestSuiteName()));
            }
        } else {
            // With no existing children there is nothing to clash with, so the suite is created
            // directly.
            return add(testSuiteInputBean.getProjectId(), testSuiteInputBean.getTestSuiteName());
        }
    }

    /**
     * Shared creation path for root and sub suites. It checks, in order, that the project id is
     * present, that the project exists, that the name is not blank, and that the trimmed name has
     * at most 255 characters, then stores the trimmed name. Example: '  Regression  ' is stored as
     * 'Regression', while a name that still has 256 characters after trimming is rejected.
     */
    private TestSuiteOutputBean add(Long projectId, String name)
            throws InvalidDataException {

        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Creating a new Test Suite with name : ");
            builder.append(name);
            builder.append(" in project with id :");
            builder.append(projectId);
            log.debug(builder.toString());
        }



        if(projectId != null){

            Project p = projectManager.getProjectObj(projectId);
            if(p==null){
                if(log.isDebugEnabled()){
                    log.debug("Invalid project ID received : "+projectId);
                }
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.projectid",projectId));
            }
            if(name != null && name.trim().length()>0){
                if(name.trim().length()>255){
                    if(log.isDebugEnabled()){
                        log.debug("Test Suite Name cannot be longer than 255 characters");
                    }
                    throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.name.length"));
                }
                // The manager's bean is returned as is; if the manager returns null, control falls
                // through to the final return null.
                TestSuiteOutputBean addedTestSuite = testSuiteManager.add(projectId, name.trim());

                if(addedTestSuite!=null){
                    return addedTestSuite;
                }
            }else{
                if(log.isDebugEnabled()){
                    log.debug("Test Suite Name is NULL or EMPTY");
                }
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.name"));

            }
        }else{
            if(log.isDebugEnabled()){
                log.debug("Null object received where projectId is expected");
            }
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.projectid"));

        }

        return null;
    }

    private List<String> getMemberTestSuiteNames(Integer testSuiteId) {


        return testSuiteManager.getTestSuiteMemberNamesComplete(testSuiteId);
    }

    @Override
    public TestSuiteOutputBean addRootTestSuite(Long projectId , String name)
            throws InvalidDataException {
        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Add root test suite: project id - ");
            builder.append(projectId);
            builder.append(" and name :");
            builder.append(name);
            log.debug(builder.toString());
        }

        if(projectId != null && name != null){
            // The project's existing roots are compared with the trimmed new name, ignoring case,
            // so an existing 'Smoke' blocks ' SMOKE '.
            List<TestSuiteOutputBean> rootTestSuites = getAllRootTestSuites(projectId);
            if (rootTestSuites!=null && rootTestSuites.size()>0) {
                for(TestSuiteOutputBean testSuiteBean : rootTestSuites){
                    if(testSuiteBean.getName().equalsIgnoreCase(name.trim())){
                        log.warn("Test Suite Name already exists - cannot add");
                        throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.name.exists",name));
                    }
                }
                // Both branches call add, which repeats the project and name validation and trims
                // the stored name.
                return add(projectId,name);
            } else {
                return add(projectId,name);
            }
        }else{
            // A null name also lands here and so reports the missing-project message.
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.projectid"));
        }
    }


    @Override
    public TestSuiteMemberOutputBean addMember(Integer tSuiteId, Long memberId, TestSuiteMemberTypeEnum memberType)
            throws InvalidDataException {

        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Add member : tSuiteId - ");
            builder.append(tSuiteId);
            builder.append(" memberId - ");
            builder.append(memberId);
            builder.append(" memberType - ");
            builder.append(memberType);
            log.debug(builder.toString());
        }

        // A null user makes the four-argument form check view permission in the current context
        // rather than for a specific user.
        return addMember(tSuiteId, memberId, memberType, null);
    }

    @Override
    public TestSuiteMemberOutputBean addMember(Integer tSuiteId, Long memberId, TestSuiteMemberTypeEnum memberType, ApplicationUser user)
            throws InvalidDataException  {

        if(log.isDebugEnabled()){
            StringBuilder builder  = new StringBuilder();
            builder.append("Adding member with id :");
            builder.append(memberId);
            builder.append(" of type:");
            builder.append(memberType);
            builder.append(" to testsuite with ID:");
            builder.append(tSuiteId);
            log.debug(builder.toString());
        }

        // Checks run in order: suite id present, suite valid, then the rules for the member type;
        // the membership row is written only when all of them pass.
        if (tSuiteId != null){
            if (testSuiteManager.isValidTestSuite(tSuiteId)){

                // A test case member must exist as an issue, must be viewable by the given user
                // (or the current one when user is null) and must not already appear anywhere in
                // the target's root tree.
                if(TestSuiteMemberTypeEnum.TESTCASE.equals(memberType)){
                    Issue tcIssue = issueManager.getIssueObject(memberId);
                    if (tcIssue == null) {
                        if(log.isDebugEnabled()){
                            log.debug("Invalid testcase id received :"+memberId);
                        }
                        throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.member.testcaseid",memberId));
                    }
                    if(user == null){
                        if(!permissionUtil.hasViewPermission(tcIssue)){
                            if(log.isDebugEnabled()){
                                log.debug("Permission Violation! User cannot View Issue:"+tcIssue.getKey());
                            }
                            throw new InvalidDataException(i18n.getText("synapse.common.message.permission.error", tcIssue.getKey()));
                        }
                    } else {
                        if(!permissionUtil.hasViewPermission(tcIssue, user)){
                            if(log.isDebugEnabled()){
                                log.debug("Permission Violation! User cannot View Issue:"+tcIssue.getKey());
                            }
                            throw new InvalidDataException(i18n.getText("synapse.common.message.permission.error", tcIssue.getKey()));
                        }
                    }

                    // Passing null as sourceRootId means no id is excluded from the tree check.
                    if(isAlreadyMemberInTree(tSuiteId, null, memberId)){
                        if(log.isDebugEnabled()){
                            StringBuilder builder  = new StringBuilder();
                            builder.append("Test Case with id:");
                            builder.append(memberId);
                            builder.append(" is already a member in the tree with test suite:");
                            builder.append(tSuiteId);
                            log.debug(builder.toString());
                        }
                        throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.tcmember.exists",tcIssue.getKey()));
                    }


                }else if(TestSuiteMemberTypeEnum.TESTSUITE.equals(memberType)){

                    // A suite member must be a valid suite, and none of the test cases it holds
                    // may already be among the test cases of the target's root tree; the first
                    // overlap aborts the add and names both the test case and the target suite.
                    if(testSuiteManager.isValidTestSuite(memberId.intValue())){

                        //Fetch all member TCs - and check for duplication

                        List<Long> tcIssuesOfSourceTS = testSuiteManager.getTestCasesForTestSuite(memberId.intValue());


                        // Defaults to the target itself when the manager finds no root, so a root
                        // target is compared against its own test cases.
                        Integer rootTSID = tSuiteId;
                        TestSuiteOutputBean rootSuite = testSuiteManager.getRootTestSuiteForMemberSuite(tSuiteId);
                        if(rootSuite!=null && rootSuite.getID()!=null){
                            rootTSID = rootSuite.getID();
                        }

                        List<Long> tcIssuesOfTargetTS = testSuiteManager.getTestCasesForTestSuite(rootTSID);
                        boolean tcAlreadyMember = false;
                        Long tcAlreadyMemberIssueId = null;
                        // If either list is null the overlap search is skipped and the add goes
                        // ahead.
                        if(tcIssuesOfTargetTS!=null && tcIssuesOfSourceTS!=null){
                            for(Long tcIssueId : tcIssuesOfSourceTS){
                                if(tcIssuesOfTargetTS.contains(tcIssueId)){
                                    tcAlreadyMember = true;
                                    tcAlreadyMemberIssueId = tcIssueId;
                                    break;
                                }
                            }
                        }

                        if(tcAlreadyMember){
                            Issue tcIssue = issueManager.getIssueObject(tcAlreadyMemberIssueId);
                            TestSuiteOutputBean tgtTS = testSuiteManager.getTestSuite(tSuiteId);
                            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.tcmember.targetts.exists",tcIssue.getKey(),tgtTS.getName()));
                        }
                    }else{
                        if(log.isDebugEnabled()){
                            log.debug("Invalid testsuite member id received : "+memberId);
                        }
                        throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.member.testsuiteid",memberId));
                    }
                }else{
                    if(log.isDebugEnabled()){
                        log.debug("Invalid membertype received :"+memberType);
                    }
                    // Reached for any other value, including a null memberType, because equals on
                    // an enum constant returns false for null.
                    throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.membertype",memberType));
                }

                // Writes the membership with the enum's stored value and returns the manager's
                // bean for the new member.
                return testSuiteManager.addMember(
                        tSuiteId, memberId, memberType.getValue());
            }else{
                if(log.isDebugEnabled()){
                    log.debug("Invalid TestSuite ID received "+tSuiteId);
                }
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",tSuiteId));
            }
        }else{
            if(log.isDebugEnabled()){
                log.debug("Null object received where TestSuiteId is expected");
            }
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));
        }
    }

    @Override
    public boolean isAlreadyMemberInTree(Integer targetTestSuiteId, Integer sourceRootId, Long memberId) throws InvalidDataException {
        // Resolves the root of the target's tree and tests whether memberId is among that tree's
        // test cases. When sourceRootId equals that root, one occurrence of memberId is removed
        // first, so a test case moved within its own tree is not counted against itself.
        TestSuiteOutputBean rootSuite = testSuiteManager.getRootTestSuiteForMemberSuite(targetTestSuiteId);
        if(rootSuite != null){
            List<Long> allTCMembers = testSuiteManager.getTestCasesForTestSuite(rootSuite.getID());

            if(sourceRootId != null && (rootSuite.getID().intValue() == sourceRootId.intValue()) && allTCMembers != null){
                log.debug("allTCMembers : removed Id"+memberId);
                // memberId is a Long, so this calls List.remove(Object), which deletes the first
                // equal element, not the element at an index.
                allTCMembers.remove(memberId);
            }
            if(allTCMembers.contains(memberId)){
                return true;
            }else{
                return false;
            }
        }else{
            // A target whose root the manager cannot resolve is treated as holding no test cases.
            return false;
        }
    }

    @Override
    public Integer getParentTestSuiteId(Integer memberId) throws InvalidDataException {
        // Only null is rejected; the manager decides which suite holds the member.
        if(memberId != null){
            return testSuiteManager.getParentTestSuiteId(memberId);
        }else{
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuitememberid"));
        }
    }

    @Override
    public TestSuiteMemberOutputBean getMemberRepresentation(
            Integer testSuiteId) throws InvalidDataException {
        if(testSuiteId != null){
            return testSuiteManager.getMemberRepresentation(testSuiteId);
        }else{
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));
        }
    }

    @Override
    public TestSuiteMemberOutputBean editSubTestSuite(Integer tSuiteId, String name, TestSuiteStateEnum state)
            throws InvalidDataException {

        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Editing Test Suite:");
            builder.append(name);
            builder.append("; State:");
            builder.append(state);
            log.debug(builder.toString());
        }

        // Both lookups use the suite id; a null member representation is taken to mean the suite
        // is a root, so the other roots of its project are checked instead of siblings.
        TestSuiteOutputBean testSuite = testSuiteManager.getTestSuite(tSuiteId);
        TestSuiteMemberOutputBean testSuiteMember = testSuiteManager.getMemberRepresentation(tSuiteId);
        if(testSuiteMember != null){
            // Sibling names come from the parent suite; the suite's own upper-cased name is taken
            // out of the list so that keeping the name unchanged is not a clash.
            List<String> subTestSuites = getMemberTestSuiteNames(testSuiteMember.getParentTestSuiteBean().getID());
            if (subTestSuites!=null && subTestSuites.size()>0) {
                subTestSuites.remove(testSuite.getName().toUpperCase()); // Exclude the same current suite list from the comparison
                // The new name is trimmed and upper-cased before the comparison, matching the add
                // path.
                if(subTestSuites.contains(name.trim().toUpperCase())){
                    log.warn("Test Suite Name is already exists - cannot edit");
                    throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.name.exists",name));
                } else {
                    edit(tSuiteId, name, null, state);
                }
            }
            // This branch returns null rather than the member representation that the root branch
            // returns at the end.
            return null;

        }else{
            // Roots of the suite's project are compared with equalsIgnoreCase on the untrimmed new
            // name.
            List<TestSuiteOutputBean> rootTestSuites = testSuiteManager.getAllRootTestSuites(testSuite.getProjectId());

            if (rootTestSuites!=null && rootTestSuites.size()>0) {
                for(TestSuiteOutputBean rootTestSuite : rootTestSuites){
                    if(!tSuiteId.equals(rootTestSuite.getID())){ //excludes the same current suite from the comparison
                        if(rootTestSuite.getName().equalsIgnoreCase(name)){
                            log.warn("Test Suite Name already exists - cannot edit");
                            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.name.exists",name));
                        }
                    }
                }
            }

            // projectId null is passed on through edit to the manager.
            edit(tSuiteId, name, null, state);
        }

        return testSuiteManager.getMemberRepresentation(tSuiteId);
    }

    @Override
    public void edit(Integer tSuiteId, String name, Long projectId, TestSuiteStateEnum state ) throws InvalidDataException {

        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Editing test suite with id :");
            builder.append(tSuiteId);
            builder.append(" with name:");
            builder.append(name);
            builder.append(" with state :");
            builder.append(state);
            log.debug(builder.toString());
        }

        // Validation order: id present, name not blank, trimmed length at most 255, state either
        // ENABLED or DISABLED. Only then is the current suite loaded and the change applied
        // recursively. The name goes to the manager untrimmed.
        if (tSuiteId != null){

            if(StringUtils.isBlank(name)){
                if(log.isDebugEnabled()){
                    log.debug("Test Suite Name is NULL or EMPTY");
                }
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.name"));

            } else if (name.trim().length() > 255) {

                if(log.isDebugEnabled()){
                    log.debug("Test Suite Name cannot be longer than 255 characters");
                }
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.name.length"));

            } else if (!TestSuiteStateEnum.ENABLED.equals(state) && !TestSuiteStateEnum.DISABLED.equals(state)){

                if(log.isDebugEnabled()){
                    log.debug("Invalid test suite state value received : "+state);
                }
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.state",state));

            } else {
                // getTestSuite repeats the null check and returns the manager's bean, whose child
                // suites the private overload walks.
                TestSuiteOutputBean currentTestSuite = getTestSuite(tSuiteId);

                edit(currentTestSuite, name, projectId, state );

            }
        }else{
            if(log.isDebugEnabled()){
                log.debug("Invalid TestSuite ID received "+tSuiteId);
            }
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",tSuiteId));
        }
    }

    /**
     * Writes the new name, project and state for this suite, then runs the public edit again for
     * every child suite with that child's own name and project but the new state. So a state
     * change spreads through the whole subtree while each suite keeps its own name. Example:
     * disabling A with children B and C writes A, then B and its descendants, then C and its
     * descendants, all as DISABLED.
     */
    private void edit(TestSuiteOutputBean testSuite, String name, Long projectId, TestSuiteStateEnum state)
            throws InvalidDataException {
        if (testSuite!=null) {

            TestSuiteOutputBean currentTestSuite = testSuite;

            if(currentTestSuite!=null){

                testSuiteManager.edit(currentTestSuite.getID(), name, projectId, state.getValue());

                List<TestSuiteMemberOutputBean> testSuiteTypeMembers = currentTestSuite.getTestSuiteTypeMembers();

                if(testSuiteTypeMembers!=null && testSuiteTypeMembers.size()>0){

                    for(TestSuiteMemberOutputBean member:testSuiteTypeMembers){
                        TestSuiteOutputBean subTestSuite = getTestSuite(member.getMemberId().intValue());

                        // Each child goes through the full public validation again, so a child
                        // whose stored name fails it stops the cascade with an exception.
                        edit(subTestSuite.getID(), subTestSuite.getName(), subTestSuite.getProjectId(), state );
                    }
                }
            }
        }else{
            log.debug("Null object received where TestSuiteId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));

        }
    }



    @Override
    public TestSuiteMemberOutputBean getMember(Integer memberId)
            throws InvalidDataException {
        if(memberId != null){
            return testSuiteManager.getMember(memberId);
        }else{
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuitememberid"));
        }
    }

    @Override
    public void remove(Integer tSuiteId) throws InvalidDataException {

        log.debug("Removing test suite with id :"+tSuiteId);
        // The suite must be known to the manager before removal; unknown ids and null ids raise
        // different messages.
        if(tSuiteId != null){
            if(testSuiteManager.isValidTestSuite(tSuiteId)){
                testSuiteManager.remove(tSuiteId);
            }else{
                log.debug("Invalid TestSuite ID received "+tSuiteId);
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",tSuiteId));
            }
        }else{
            log.debug("Null object received where TestSuiteId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));
        }
    }

    @Override
    public TestSuiteMemberOutputBean  reorderMembers(
            Integer srcMemberId, Integer tgtMemberId, String sibling) throws InvalidDataException {

        // Holds the result of the last manager reorder and is the return value; paths that reorder
        // nothing return it as null.
        TestSuiteMemberOutputBean memberBean = null;

        if(log.isDebugEnabled()){
            StringBuilder builder = new StringBuilder();
            builder.append("Reordering member with ID :");
            builder.append(srcMemberId);
            builder.append(" with reference to the order of member with Id :");
            builder.append(tgtMemberId);
            log.debug(builder.toString());
        }

        // The source member is required and must exist; the target is optional, and a null target
        // means moving to the root suite of the source's tree.
        if(srcMemberId == null){
            log.debug("Null object received where TestSuiteMemberId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuitememberid"));
        }
        if(!testSuiteManager.isValidMember(srcMemberId)){
            log.debug("Null object received where TestSuiteMemberId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuitememberid",srcMemberId));
        }

        if(tgtMemberId != null && !testSuiteManager.isValidMember(tgtMemberId)){
            log.debug("Invalid TestSuiteMember Ref ID received "+tgtMemberId);
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuitememberid",tgtMemberId));
        }
        // Boolean.valueOf on a String is true only for 'true' in any letter case; null or any
        // other text gives false.
        boolean siblingMember = Boolean.valueOf(sibling);
        TestSuiteMemberOutputBean srcTSMemberBean = testSuiteManager.getMember(srcMemberId);
        // Beans and parent suite ids for both members are read before anything changes, because
        // later steps remove and re-add the source.
        TestSuiteMemberOutputBean tgtTSMemeberBean = testSuiteManager.getMember(tgtMemberId);

        Integer srcParentTSId = testSuiteManager.getParentTestSuiteId(srcMemberId);
        Integer tgtParentTSId = testSuiteManager.getParentTestSuiteId(tgtMemberId);

        // Branches on the source member's type; per the case comments, 0 handles a test case and 1
        // a suite. Any other value matches no case and null is returned.
        switch (srcTSMemberBean.getMemberType()) {

        case 0: // TestCase as a Source

            if(tgtTSMemeberBean!=null){

                if(TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(tgtTSMemeberBean.getMemberType())){ // TestCase as a Target

                    // Same parent: only the order changes, with the source placed relative to the
                    // target.
                    if(srcParentTSId.intValue() == tgtParentTSId.intValue()){

                        memberBean = testSuiteManager.reorderMembers(srcMemberId,tgtMemberId);

                    } else {

                        // Different parents: the membership is cut and re-created under the
                        // target's parent, which gives it a new member id, and that new id is the
                        // one reordered relative to the target.
                        testSuiteManager.removeMember(srcMemberId);

                        TestSuiteMemberOutputBean addedTestSuiteMember = testSuiteManager.addMember(tgtParentTSId, srcTSMemberBean.getTestCase().getId(), TestSuiteMemberTypeEnum.TESTCASE.getValue());

                        memberBean = testSuiteManager.reorderMembers(addedTestSuiteMember.getID(),tgtMemberId);

                    }

                } else { // TestSuite as a Target

                    // Target suite equals the source's parent: if that suite has test case members
                    // the source is only reordered with no reference member; otherwise a
                    // membership for the same test case is added to that suite and the new member
                    // is reordered.
                    if(srcParentTSId.intValue() == tgtTSMemeberBean.getTestSuiteRepresenation().getID().intValue()){

                        List<TestSuiteMemberOutputBean> testCases = getTestSuite(tgtTSMemeberBean.getTestSuiteRepresenation().getID()).getTestCaseMembers();
                        if(testCases.size()>0){
                            memberBean = testSuiteManager.reorderMembers(srcMemberId,null);
                        }else{

                            TestSuiteMemberOutputBean addedTestSuiteMember = testSuiteManager.addMember(tgtTSMemeberBean.getTestSuiteRepresenation().getID(), srcTSMemberBean.getTestCase().getId(), TestSuiteMemberTypeEnum.TESTCASE.getValue());

                            memberBean = testSuiteManager.reorderMembers(addedTestSuiteMember.getID(),null);

                        }

                    }else{

                        // Target suite lies elsewhere: the test case is cut from its parent and
                        // pasted into the target suite.
                        testSuiteManager.removeMember(srcMemberId);

                        TestSuiteMemberOutputBean addedTestSuiteMember = testSuiteManager.addMember(tgtTSMemeberBean.getTestSuiteRepresenation().getID(), srcTSMemberBean.getTestCase().getId(), TestSuiteMemberTypeEnum.TESTCASE.getValue());
                        memberBean = testSuiteManager.reorderMembers(addedTestSuiteMember.getID(),null);
                    }

                }
            }else{ // No target - move under the root suite

                // With no target, the destination is the root suite of the source member's tree.
                TestSuiteOutputBean rootTestSuite = testSuiteManager.getRootTestSuite(srcMemberId);

                // Already directly under the root: only reordered. Otherwise it is cut from its
                // current parent and added to the root.
                if(srcParentTSId.intValue() == rootTestSuite.getID().intValue()){
                    memberBean = testSuiteManager.reorderMembers(srcMemberId,null);
                } else {

                    testSuiteManager.removeMember(srcMemberId);

                    TestSuiteMemberOutputBean addedTestSuiteMember = testSuiteManager.addMember(rootTestSuite.getID(), srcTSMemberBean.getTestCase().getId(), TestSuiteMemberTypeEnum.TESTCASE.getValue());
                    memberBean = testSuiteManager.reorderMembers(addedTestSuiteMember.getID(),null);

                }

            }
            break;

        case 1: // TestSuite as a Source

            if(tgtTSMemeberBean!=null){

                if(TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(tgtTSMemeberBean.getMemberType())){ // TestCase as a Target

                    // validateTestSuites throws when the source suite is an ancestor of the target
                    // and returns false on a sibling-name clash, in which case nothing moves.
                    if(validateTestSuites(srcTSMemberBean, tgtTSMemeberBean)){

                        // Dropping a suite on a test case in the same parent reorders the suite
                        // with no reference member.
                        if(srcParentTSId.intValue() == tgtParentTSId.intValue()){
                            memberBean = testSuiteManager.reorderMembers(srcMemberId,null);
                        }else{
                            if(srcTSMemberBean.getTestSuiteRepresenation().getID().intValue() == tgtParentTSId.intValue()){

                            } else if (isAncestor(srcMemberId, tgtMemberId)) {

                            }else {
                                // Otherwise the suite is cut from its parent and added, under its
                                // own suite id, to the suite that holds the target test case.
                                testSuiteManager.removeMember(srcMemberId);

                                TestSuiteMemberOutputBean addedTestSuiteMember = testSuiteManager.addMember(tgtParentTSId, Long.valueOf(srcTSMemberBean.getTestSuiteRepresenation().getID().intValue()), TestSuiteMemberTypeEnum.TESTSUITE.getValue());
                                memberBean = testSuiteManager.reorderMembers(addedTestSuiteMember.getID(),null);
                            }
                        }

                    }

                }else{ // TestSuite as a Target

                    if(validateTestSuites(srcTSMemberBean, tgtTSMemeberBean)){
                        if(srcParentTSId.intValue() == tgtParentTSId.intValue()) {
                            // For two suites under the same parent, sibling true means reorder
                            // beside the target; false means nest the source inside the target
                            // suite.
                            if(siblingMember) {
                                memberBean = testSuiteManager.reorderMembers(srcMemberId,tgtMemberId);
                            }else{

                                //CUt paste mechanism

                                testSuiteManager.removeMember(srcMemberId);

                                TestSuiteMemberOutputBean addedTestSuiteMember = testSuiteManager.addMember(tgtTSMemeberBean.getTestSuiteRepresenation().getID(), Long.valueOf(srcTSMemberBean.getTestSuiteRepresenation().getID().intValue()), TestSuiteMemberTypeEnum.TESTSUITE.getValue());
                                memberBean = testSuiteManager.reorderMembers(addedTestSuiteMember.getID(),null);
                            }

                        } else {
                            // Different parents: the source is cut first, then placed either
                            // beside the target in the target's parent suite (sibling) or inside
                            // the target suite.
                            testSuiteManager.removeMember(srcMemberId);
                            if(siblingMember){
                                // The target member's parent suite is the destination when the
                                // source is placed as a sibling.
                                TestSuiteOutputBean parentToParent = testSuiteManager.getParentTestSuite(tgtTSMemeberBean.getID());

                                TestSuiteMemberOutputBean addedTestSuiteMember = testSuiteManager.addMember(parentToParent.getID(), Long.valueOf(srcTSMemberBean.getTestSuiteRepresenation().getID().intValue()), TestSuiteMemberTypeEnum.TESTSUITE.getValue());

                                memberBean = testSuiteManager.reorderMembers(addedTestSuiteMember.getID(),tgtMemberId);
                            }else{
                                TestSuiteMemberOutputBean addedTestSuiteMember = testSuiteManager.addMember(tgtTSMemeberBean.getTestSuiteRepresenation().getID(), Long.valueOf(srcTSMemberBean.getTestSuiteRepresenation().getID().intValue()), TestSuiteMemberTypeEnum.TESTSUITE.getValue());
                                memberBean = testSuiteManager.reorderMembers(addedTestSuiteMember.getID(),null);
                            }

                        }
                    }
                }
            }else{

                // No target: the suite moves to the root of its tree, unless it already sits
                // directly there, in which case it is only reordered.
                TestSuiteOutputBean rootTestSuite = testSuiteManager.getRootTestSuite(srcMemberId);

                if(srcParentTSId.intValue() == rootTestSuite.getID().intValue()){
                    memberBean = testSuiteManager.reorderMembers(srcMemberId,null);
                } else {
                    if(!isAncestor(srcMemberId, tgtMemberId)){

                        //CUt paste mechanism

                        testSuiteManager.removeMember(srcMemberId);

                        TestSuiteMemberOutputBean addedTestSuiteMember = testSuiteManager.addMember(rootTestSuite.getID(), Long.valueOf(srcTSMemberBean.getTestSuiteRepresenation().getID().intValue()), TestSuiteMemberTypeEnum.TESTSUITE.getValue());
                        memberBean = testSuiteManager.reorderMembers(addedTestSuiteMember.getID(),null);

                    }
                }

            }
            break;
        }
        return memberBean;
    }

    /**
     * Returns true when the source suite may be placed relative to the target. It throws if the
     * source is an ancestor of the target. It returns false only when the target suite already has
     * a child with the source's name in upper case, the source is not already a child of the
     * target suite, and the two members have different parents. Example: moving 'Login' from P
     * into T, where T has a child 'LOGIN', gives false; reordering among siblings skips the name
     * check.
     */
    private boolean validateTestSuites(
            TestSuiteMemberOutputBean srcTSMember,
            TestSuiteMemberOutputBean tgtTSMemeber) throws InvalidDataException {

        boolean validity = true;

        // Checked first, so that a move placing a suite inside its own subtree is refused before
        // any name logic runs.
        boolean isAncestor = isAncestor(srcTSMember.getID(), tgtTSMemeber.getID());

        if(isAncestor){
            throw new InvalidDataException(i18n.getText("synapse.test.suite.tree.move.error.ancestor"));
        }

        // Child names of the target suite, compared with the source suite's upper-cased name.
        List<String> subTestSuites = getMemberTestSuiteNames(tgtTSMemeber.getTestSuiteRepresenation().getID());
        if (subTestSuites!=null && subTestSuites.size()>0) {
            TestSuiteOutputBean srcParentTS = testSuiteManager.getParentTestSuite(srcTSMember.getID());
            if(!Objects.equals(srcParentTS.getID(), tgtTSMemeber.getTestSuiteRepresenation().getID())){
                TestSuiteOutputBean tgtParentTS = testSuiteManager.getParentTestSuite(tgtTSMemeber.getID());
                if(!Objects.equals(srcParentTS.getID(), tgtParentTS.getID())){
                    if(subTestSuites.contains(srcTSMember.getTestSuiteRepresenation().getName().toUpperCase())){
                        validity = false;
                    }
                }
            }
        }

        return validity;
    }

    @Override
    public TestSuiteOutputBean getParentTestSuite(
            Integer memberId) throws InvalidDataException {

        if(memberId != null){
            return testSuiteManager.getParentTestSuite(memberId);
        }else{
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuitememberid"));
        }
    }


    /**
     * TO check whether the member is the ancestor of the target node [2nd Argument]
     * @param sourceMemberId : Suite to Check ancestor for
     * @param targetMemberId : Lookup for the suite to check if it has the suite from argument 1
     * @return true if source Suite is parent in some level to target node
     */
    private boolean isAncestor(Integer sourceMemberId, Integer targetMemberId) throws InvalidDataException {

        // Both ids are resolved to member beans; a missing source or a missing target gives false
        // at once.
        TestSuiteMemberOutputBean srcTSMember = testSuiteManager.getMember(sourceMemberId);
        TestSuiteMemberOutputBean tgtTSMember = testSuiteManager.getMember(targetMemberId);

        if(srcTSMember==null){
            return false;
        }

        if(tgtTSMember != null){

            TestSuiteOutputBean parentTestSuite = testSuiteManager.getParentTestSuite(tgtTSMember.getID()); //Get the parent suite of the target
            TestSuiteOutputBean outputBean = testSuiteManager.getTestSuite(srcTSMember.getTestSuiteRepresenation().getID()); //Gets the suite of the source

            return findInBranchesRecursive(parentTestSuite, outputBean); //walks up from the target looking for the source suite
        } else {
            return false;
        }

    }
    /**
     * Walks upward: compares the current suite id with the sought suite, then moves to the parent
     * of the current suite's member representation, until it finds a match (true) or reaches a
     * suite with no member representation or no parent (false). Example: for the chain R > A > B,
     * with the walk starting at B and A sought, B does not match and its parent A does, giving
     * true.
     */
    private boolean findInBranchesRecursive(TestSuiteOutputBean navTestSuiteBean, TestSuiteOutputBean targetNode) throws InvalidDataException {
        if(targetNode==null) return false;

        if(navTestSuiteBean==null){
            return false;
        }else if(navTestSuiteBean.getID().intValue()==targetNode.getID().intValue()){
            return true;
        }else{

            TestSuiteMemberOutputBean navMemberBean = testSuiteManager.getMemberRepresentation(navTestSuiteBean.getID());

            if(navMemberBean!=null){

                TestSuiteOutputBean parentTestSuiteBean = testSuiteManager.getParentTestSuite(navMemberBean.getID());

                if(parentTestSuiteBean!=null){
                    return findInBranchesRecursive(parentTestSuiteBean, targetNode);
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
    }

    @Override
    public boolean copyTestSuite(Integer sourceTestSuiteId, Integer targetTestSuiteId, String action, String item, Long projectId) throws InvalidDataException {

        // The logged-in user's key forms the progress key 'moveorcopy:<key>'; progress is set to
        // 0.05 at the start and to 1 at the end.
        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        String statusKey = "moveorcopy:" + loggedInUser.getKey();

        // getTestSuite throws on a null source id; a null result from the manager is reported with
        // the invalid-source message at the end.
        TestSuiteOutputBean srcTestSuiteBean = getTestSuite(sourceTestSuiteId);

        if(srcTestSuiteBean != null){
            // A target id of 0 means the root level of a project rather than a parent suite; a
            // null target goes to the other branch, where getTestSuite rejects it.
            if(targetTestSuiteId != null && targetTestSuiteId.longValue() == 0){

                // At root level only whole suites are handled; any other item value does nothing
                // and still returns true.
                if("testSuite".equals(item)){

                    TestSuiteMemberOutputBean testSuiteMemberBean = getMemberRepresentation(srcTestSuiteBean.getID());

                    activeJobService.updateValueForGivenKey(statusKey, "0.05");

                    // A move to root level detaches the suite from its parent, if it has one, then
                    // rewrites the project of the suite and all its descendants.
                    if("move".equals(action)){
                        //removemember
                        if(testSuiteMemberBean != null){
                            removeMember(testSuiteMemberBean.getID());
                            changeProject(sourceTestSuiteId, projectId);
                        }else{
                            changeProject(sourceTestSuiteId, projectId);
                        }
                    }else{
                        // For a copy, a missing project id defaults to the project on the member
                        // representation when there is one, otherwise to the source suite's own
                        // project.
                        if (projectId == null)
                            projectId = testSuiteMemberBean != null ? testSuiteMemberBean.getTestSuiteRepresenation().getProjectId() : srcTestSuiteBean.getProjectId();

                        // Creates the copy as a new root with the same name; addRootTestSuite
                        // refuses if a root of that name already exists in the project.
                        // copyTestSuiteTree is then told the target is that new root, so members
                        // go straight into it.
                        TestSuiteOutputBean tgtTestSuiteBean = addRootTestSuite(projectId,srcTestSuiteBean.getName());
                        copyTestSuiteTree(srcTestSuiteBean, tgtTestSuiteBean,true,0F,projectId);
                    }
                    activeJobService.updateValueForGivenKey(statusKey, "1");

                }
            }else{

                // A non-zero target must resolve to a suite; a null result raises the
                // invalid-target message.
                TestSuiteOutputBean tgtTestSuiteBean = getTestSuite(targetTestSuiteId);

                if(tgtTestSuiteBean != null){

                    if("testSuite".equals(item)){

                        if("move".equals(action)){

                            activeJobService.updateValueForGivenKey(statusKey, "0.05");

                            // A move into a suite detaches the source from its current parent,
                            // attaches it under the target through the validating addMember, then
                            // gives the whole subtree the target's project.
                            TestSuiteMemberOutputBean testSuiteMemberBean = getMemberRepresentation(srcTestSuiteBean.getID());
                            if(testSuiteMemberBean!=null){
                                removeMember(testSuiteMemberBean.getID());
                            }
                            addMember(targetTestSuiteId, sourceTestSuiteId.longValue(), TestSuiteMemberTypeEnum.TESTSUITE);

                            changeProject(sourceTestSuiteId, tgtTestSuiteBean.getProjectId());

                            activeJobService.updateValueForGivenKey(statusKey, "1");


                        }else if("copy".equals(action)){
                            activeJobService.updateValueForGivenKey(statusKey, "0.05");
                            // A copy into a suite creates a same-named child under the target and
                            // copies the subtree below it.
                            copyTestSuiteTree(srcTestSuiteBean, tgtTestSuiteBean,false,0F,projectId);
                            activeJobService.updateValueForGivenKey(statusKey, "1");
                        }

                    }else if("testCases".equals(item)){
                        // Only direct test case members are copied or moved here; nested suites in
                        // the source are not visited.
                        List<TestSuiteMemberOutputBean> testSuiteMemberBeans = srcTestSuiteBean.getTestSuiteMembers();
                        if(testSuiteMemberBeans != null){

                            activeJobService.updateValueForGivenKey(statusKey, "0.01");
                            int counter = 0;
                            for(TestSuiteMemberOutputBean testSuiteMemberBean : testSuiteMemberBeans){
                                if(TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(testSuiteMemberBean.getMemberType())){
                                    if("move".equals(action)){
                                        // For a move, the old membership is removed before the
                                        // add.
                                        removeMember(testSuiteMemberBean.getID());
                                    }
                                    addMember(tgtTestSuiteBean.getID(), testSuiteMemberBean.getTestCase().getId(), TestSuiteMemberTypeEnum.TESTCASE);
                                }
                                // Progress is counter divided by the member count, taken before
                                // counter is incremented. Example: with 10 members the fourth pass
                                // has counter 3, giving 0.3 and 30 percent, so '0.3' is written.
                                // Every value from 10 up to just under 100 percent is written the
                                // same way; below 10 percent nothing is written.
                                Float statusValue = (Float.valueOf(counter)/testSuiteMemberBeans.size());
                                Float statusPercentage = statusValue*100;
                                if(statusPercentage >= 10 && statusPercentage < 20){
                                    activeJobService.updateValueForGivenKey(statusKey,statusValue.toString());

                                } else if(statusPercentage >= 20 && statusPercentage < 30){
                                    activeJobService.updateValueForGivenKey(statusKey,statusValue.toString());

                                } else if(statusPercentage >= 30 && statusPercentage < 40){
                                    activeJobService.updateValueForGivenKey(statusKey,statusValue.toString());

                                } else if(statusPercentage >= 40 && statusPercentage < 50){
                                    activeJobService.updateValueForGivenKey(statusKey,statusValue.toString());

                                } else if(statusPercentage >= 50 && statusPercentage < 60){

                                    activeJobService.updateValueForGivenKey(statusKey,statusValue.toString());

                                } else if(statusPercentage >= 60 && statusPercentage < 70){
                                    activeJobService.updateValueForGivenKey(statusKey,statusValue.toString());

                                } else if(statusPercentage >= 70 && statusPercentage < 80){
                                    activeJobService.updateValueForGivenKey(statusKey,statusValue.toString());

                                } else if(statusPercentage >= 80 && statusPercentage < 90){
                                    activeJobService.updateValueForGivenKey(statusKey,statusValue.toString());

                                } else if(statusPercentage >= 90 && statusPercentage < 100){
                                    activeJobService.updateValueForGivenKey(statusKey,statusValue.toString());

                                }else if(statusPercentage >= 100){
                                    activeJobService.updateValueForGivenKey(statusKey,"1");
                                }
                                counter++;
                            }
                        }
                    }
                }else{
                    throw new InvalidDataException(
                        i18n.getText("synapse.test.suite.tree.move.copy.error.invalid.tgt"));
                }
            }
        }else if(srcTestSuiteBean == null){
            // Reached only for a null source; a valid source with an unhandled action or item
            // falls through to return true.
            throw new InvalidDataException(
                i18n.getText("synapse.test.suite.tree.move.copy.error.invalid.src"));
        }
        return true;
    }

    /**
     * Saves the suite again with the same name and state but the new project id, then recurses
     * into every child suite, so the whole subtree ends up in toProjectId. Test case members are
     * not touched.
     */
    private void changeProject(Integer testSuiteId, Long toProjectId) throws InvalidDataException {
        TestSuiteOutputBean testSuite = getTestSuite(testSuiteId);

        if(testSuite != null){
            // Name and state are sent unchanged; only the project id differs.
            testSuiteManager.edit(testSuite.getID(), testSuite.getName(), toProjectId, testSuite.getState());

            List<TestSuiteMemberOutputBean> testSuiteMembers = testSuite.getTestSuiteTypeMembers();
            if(testSuiteMembers!=null && testSuiteMembers.size()>0){
                for(TestSuiteMemberOutputBean member : testSuiteMembers){
                    changeProject(member.getMemberId().intValue(), toProjectId);
                }
            }
        }
    }

    /**
     * Copies a suite's members under a target suite, depth first. With isTargetRoot the target
     * itself receives the members; otherwise a child with the source's name is created and linked
     * under the target first. Test cases are linked through the validating addMember, and each
     * child suite is copied by a recursive call with the new suite as target.
     */
    private TestSuiteOutputBean copyTestSuiteTree(TestSuiteOutputBean sourceTestSuiteBean, TestSuiteOutputBean targetTestSuiteBean, boolean isTargetRoot, Float statusValue, Long projectId) throws InvalidDataException {

        ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        String statusKey = "moveorcopy:" + loggedInUser.getKey();
        if(sourceTestSuiteBean != null && targetTestSuiteBean != null){

            // The source name must not already be a child of the target, compared trimmed and
            // upper-cased; this is checked even when the target is a fresh root.
            boolean alreadyExistsFlg = isNameAlreadyExists(targetTestSuiteBean.getID(), sourceTestSuiteBean.getName());

            if(alreadyExistsFlg){
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.name.exists",sourceTestSuiteBean.getName()));
            }


            TestSuiteOutputBean addedTestSuiteBean = null;
            if(isTargetRoot){
                addedTestSuiteBean = targetTestSuiteBean;
            } else {
                TestSuiteInputBean inputBean = new TestSuiteInputBean();
                inputBean.setProjectId(targetTestSuiteBean.getProjectId());
                inputBean.setParentSuiteId(targetTestSuiteBean.getID());
                inputBean.setTestSuiteName(sourceTestSuiteBean.getName());
                // addSubTestSuite repeats the name check and creates the suite; the addMember that
                // follows makes it a child of the target.
                addedTestSuiteBean = addSubTestSuite(inputBean);
                // Linking goes through the validating addMember for a suite member, which compares
                // the test cases of the new suite with those of the target's tree.
                addMember(targetTestSuiteBean.getID(),addedTestSuiteBean.getID().longValue(), TestSuiteMemberTypeEnum.TESTSUITE);
            }
            List<TestSuiteMemberOutputBean> testSuiteMemberBeans = sourceTestSuiteBean.getTestSuiteMembers();
            if(testSuiteMemberBeans != null){

                int counter = 0;
                for(TestSuiteMemberOutputBean testSuiteMemberBean : testSuiteMemberBeans){
                    if(TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(testSuiteMemberBean.getMemberType())){
                        // Each test case passes addMember's checks; one already present in the
                        // target's root tree throws and stops the copy at that point.
                        addMember(addedTestSuiteBean.getID(), testSuiteMemberBean.getTestCase().getId(), TestSuiteMemberTypeEnum.TESTCASE);
                    }else{

                        // counter * size is computed in int and divided by 100 before being
                        // widened to Float. Example: counter 3 and size 50 give 150/100 = 1, while
                        // counter 1 and size 10 give 0.
                        statusValue = statusValue + (counter * testSuiteMemberBeans.size())/100;

                        TestSuiteOutputBean outputBean = getTestSuite(testSuiteMemberBean.getMemberId().intValue());
                        // The recursion targets the newly created copy, so the nesting in the copy
                        // mirrors the source.
                        targetTestSuiteBean = copyTestSuiteTree(outputBean, addedTestSuiteBean, false,statusValue,projectId);
                    }
                    counter++;
                }
            }
        }

        return targetTestSuiteBean;
    }

    @Override
    public Integer getMemberCount(Integer tSuiteId) throws InvalidDataException {

        log.info("Retrieving members count for the suite id:"+tSuiteId);


        if (tSuiteId!=null) {

            // Counts test cases in the whole subtree that exist and that the current user can
            // view, using the same recursive count as the root listings.
            if(testSuiteManager.isValidTestSuite(tSuiteId)){

                TestSuiteOutputBean tSuite = testSuiteManager.getTestSuite(tSuiteId);

                return getMemberCountRecursive(tSuite,0);
            }else{
                log.debug("Invalid TestSuite ID received "+tSuiteId);
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",tSuiteId));
            }

        }else{
            log.debug("Null object received where TestSuiteId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));

        }        
    }

    @Override
    public boolean copyTestCases(Set<TestSuiteMemberOutputBean> testSuiteMembers, Integer targetTestSuiteId, String action) throws InvalidDataException {

        // Needs a non-empty set and a positive target id; otherwise the method only checks that
        // the target exists and returns false.
        if(testSuiteMembers != null && testSuiteMembers.size()>0 && targetTestSuiteId != null && targetTestSuiteId.longValue() > 0){
            TestSuiteOutputBean srcRootTestSuite = null;
            if(testSuiteMembers.size()>0){
                for(TestSuiteMemberOutputBean member: testSuiteMembers){
                    // The root of the first member that the set yields stands for the source root
                    // of all members.
                    srcRootTestSuite = getRootTestSuite(member.getID());
                    break;
                }
            }
            TestSuiteOutputBean tgtTestSuiteBean = getTestSuite(targetTestSuiteId);
            TestSuiteMemberOutputBean tgtTestSuiteMember = getMemberRepresentation(targetTestSuiteId);
            TestSuiteOutputBean tgtRootTestSuite = null;
            // A target with no member representation leaves tgtRootTestSuite null, and moves then
            // add before they remove.
            if(tgtTestSuiteMember!=null){
                tgtRootTestSuite = getRootTestSuite(tgtTestSuiteMember.getID());
            }

            for(TestSuiteMemberOutputBean member: testSuiteMembers){
                if(TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(member.getMemberType())){
                    if("move".equals(action)){ // IF MOVE - UNLINK FROM PREVIOUS SUITE LINK
                        if(tgtRootTestSuite != null){

                            // Within one root tree the old membership is removed first, so
                            // addMember's tree check does not reject the test case being moved.
                            // Across trees the add runs first, so a rejected add throws before the
                            // original membership is removed.
                            if(srcRootTestSuite.getID().intValue() == tgtRootTestSuite.getID().intValue()){
                                removeMember(member.getID());
                                addMember(tgtTestSuiteBean.getID(), member.getTestCase().getId(), TestSuiteMemberTypeEnum.TESTCASE);
                            }else{
                                addMember(tgtTestSuiteBean.getID(), member.getTestCase().getId(), TestSuiteMemberTypeEnum.TESTCASE);
                                removeMember(member.getID());
                            }
                        }else{
                            addMember(tgtTestSuiteBean.getID(), member.getTestCase().getId(), TestSuiteMemberTypeEnum.TESTCASE);
                            removeMember(member.getID());
                        }
                    }else{
                        // A copy only adds; the source membership stays in place.
                        addMember(tgtTestSuiteBean.getID(), member.getTestCase().getId(), TestSuiteMemberTypeEnum.TESTCASE);
                    }
                }
            }
        }else{
            // getTestSuite throws on a null id; a non-null id that resolves to nothing raises the
            // invalid-target message, and a valid target with unusable input returns false.
            TestSuiteOutputBean tgtTestSuiteBean = getTestSuite(targetTestSuiteId);
            if(tgtTestSuiteBean == null){
                throw new InvalidDataException(i18n.getText("synapse.test.suite.tree.move.copy.error.invalid.tgt"));
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean cloneTestCases(CloneParamBean cloneParamBean) throws InvalidDataException {

        // The bean and its source list are required; the target must be a non-null, non-zero suite
        // id that resolves to a suite.
        if(cloneParamBean == null){
            throw new InvalidDataException(i18n.getText("synapse.test.suite.bulk.clone.param.null"));
        }
        if(cloneParamBean.getSourceMemberBeans() == null){
            throw new InvalidDataException(i18n.getText("synapse.test.suite.bulk.clone.param.invalid"));
        }

        if(cloneParamBean.getTargetTestSuiteId() != null && cloneParamBean.getTargetTestSuiteId().longValue() != 0){

            TestSuiteOutputBean tgtTestSuiteBean = getTestSuite(cloneParamBean.getTargetTestSuiteId());

            if(tgtTestSuiteBean != null){

                // counter starts at 1, so the value written before each member is the share
                // including that member. Example: with 4 members the writes are 0.25, 0.5, 0.75
                // and 1.0, followed by a final 1.
                int counter = 1;
                int size = 1;

                // An empty source list writes 1 at once; size stays 1, the loop does not run, and
                // 1 is written again at the end.
                if(cloneParamBean.getSourceMemberBeans().size() == 0){
                    activeJobService.updateValueForGivenKey("TEST_CASE_CLONE_KEY_" + cloneParamBean.getUser().getKey(), String.valueOf("1"));
                }else{
                    size = cloneParamBean.getSourceMemberBeans().size();
                }
                
                for(TestSuiteMemberOutputBean testSuiteMemberBean : cloneParamBean.getSourceMemberBeans()){

                    Float percent = counter*1F/size;
                    activeJobService.updateValueForGivenKey("TEST_CASE_CLONE_KEY_" + cloneParamBean.getUser().getKey(), String.valueOf(percent));


                    // Members without a test case bean are skipped, though they still advance the
                    // counter.
                    if(testSuiteMemberBean.getTestCase()!=null){
                        IssueService.CloneValidationResult cloneValidationResult  = null;
                        Issue testCase = issueManager.getIssueObject(testSuiteMemberBean.getTestCase().getId());

                        Class issueServiceClass = issueService.getClass(); 

                        // validateClone differs between Jira versions, so it is looked up by reflection
                        Method method;
                        try {
                            // The seven-argument form is tried first; its last argument marks
                            // every custom field of the test case's project and issue type for
                            // copying.
                            method = issueServiceClass.getMethod("validateClone", ApplicationUser.class, Issue.class, String.class, boolean.class, boolean.class, boolean.class, Map.class);

                            try {
                                // The new summary is the prefix text followed by the original
                                // summary; the three booleans select attachments, links and custom
                                // fields.
                                cloneValidationResult = (IssueService.CloneValidationResult) method.invoke(issueService,cloneParamBean.getUser(), testCase, cloneParamBean.getPrefixText() + testSuiteMemberBean.getTestCase().getSummary(),cloneParamBean.isAttachments(), cloneParamBean.isLinks(), cloneParamBean.isCustomFields(), getCloneOptionSelections(customFieldManager.getCustomFieldObjects(testCase.getProjectId(), testCase.getIssueTypeId())));
                            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                                log.debug(e.getMessage(),e);
                                log.info(e.getMessage() + "; validateClone with 7 params");
                            }
                        } catch (NoSuchMethodException e) {
                            log.debug(e.getMessage(),e);
                            log.info(e.getMessage() + "; validateClone with 7 params");
                            try {
                                // Form without the custom field map, tried only when the
                                // seven-argument method is absent.
                                method = issueServiceClass.getMethod("validateClone", ApplicationUser.class, Issue.class, String.class, boolean.class, boolean.class, boolean.class);
                                try {
                                    cloneValidationResult = (IssueService.CloneValidationResult) method.invoke(issueService,cloneParamBean.getUser(), testCase, cloneParamBean.getPrefixText() + testSuiteMemberBean.getTestCase().getSummary(),cloneParamBean.isAttachments(), cloneParamBean.isLinks(), cloneParamBean.isCustomFields());
                                } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException ie) {
                                    log.debug(ie.getMessage(),ie);
                                    log.info(ie.getMessage() + "; validateClone with 6 params");
                                }
                            } catch (NoSuchMethodException ie) {
                                log.debug(ie.getMessage(),ie);
                                log.info(ie.getMessage() + "; validateClone with 6 params");
                            }
                        }

                        // A null or invalid result, from a missing or failed validateClone, skips
                        // this member without an error.
                        if(cloneValidationResult != null && cloneValidationResult.isValid()){
                            // Starts the clone as an asynchronous task; an invalid start result
                            // skips this member.
                            IssueService.AsynchronousTaskResult result = issueService.clone(cloneParamBean.getUser(), cloneValidationResult);
                            if (result.isValid()) {
                                try{
                                    Long taskId = result.getTaskId();

                                    TaskDescriptor<CloneIssueCommand.CloneIssueResult> currentTaskDescriptor;
                                    // The clone runs as an asynchronous task. This loop polls the
                                    // task manager until the descriptor reports finished or
                                    // cancelled, and only then is its result read.
                                    do {
                                        currentTaskDescriptor = taskManager.getTask(taskId);
                                        if (!currentTaskDescriptor.isFinished() && !currentTaskDescriptor.isCancelled()) {
                                            // Sleeps 100 ms between polls. An InterruptedException
                                            // from the sleep is caught by the outer catch, which
                                            // logs it and moves on to the next member.
                                            Thread.sleep(100);
                                        }
                                    }
                                    while (!currentTaskDescriptor.isFinished() && !currentTaskDescriptor.isCancelled());
                                    // A cancelled task or an unsuccessful result yields no new
                                    // issue, and the member is skipped.
                                    CloneIssueCommand.CloneIssueResult taskResult = currentTaskDescriptor.getResult();
                                    Issue newTestCase = null;
                                    if (taskResult != null && taskResult.isSuccessful()) {
                                        Class taskResultClass = taskResult.getClass();
                                        try {
                                            // The result is read through getIssueKey when that
                                            // method exists, and the new issue is then loaded by
                                            // key.
                                            method = taskResultClass.getMethod("getIssueKey");
                                            String key = (String) method.invoke(taskResult);
                                            newTestCase = issueManager.getIssueObject(key);
                                        } catch (NoSuchMethodException e) {
                                            log.debug(e.getMessage(),e);
                                            log.info(e.getMessage() + "; getIssueKey method");
                                            // When getIssueKey is absent, getIssue is called and
                                            // its value is used only if it is an Issue.
                                            method = taskResultClass.getMethod("getIssue");
                                            Object issue = method.invoke(taskResult);
                                            if(issue !=null && issue instanceof Issue){
                                                newTestCase = (Issue) issue;
                                            }
                                        }

                                        if(newTestCase!=null){

                                            // IssueCloneHandler receives the original and the
                                            // clone before the clone joins the target suite.
                                            IssueCloneHandler cloneHandler = new IssueCloneHandler(synapseConfig, testCaseManager, testPlanManager);
                                            cloneHandler.handle(testCase, newTestCase);

                                            // The clone is added with the request's user, so the
                                            // view check and the tree check apply for that user.
                                            addMember(tgtTestSuiteBean.getID(), newTestCase.getId(),TestSuiteMemberTypeEnum.TESTCASE, cloneParamBean.getUser());

                                            if(cloneParamBean.isRequirements()){
                                                //Relink Requirements
                                                List<String> reqKeys = new ArrayList<String>();
                                                // Requirement ids of the original are narrowed to
                                                // issues the user can view; their keys are linked to
                                                // the clone only if any remain.
                                                List<Long> requirementIds = testCaseManager.getRequirementIds(testCase);
                                                List<Issue> requirements = PluginUtil.convertToIssueObjectsWithViewPermission(requirementIds, cloneParamBean.getUser());
                                                if(requirements != null && requirements.size()>0){
                                                    for(Issue requirement : requirements){
                                                        reqKeys.add(requirement.getKey());
                                                    }
                                                    // The helper links the clone to each collected
                                                    // requirement key on behalf of the request's user.
                                                    TestCaseToRequirementLinkServiceHelper helper = new TestCaseToRequirementLinkServiceHelper(issueManager, synapseConfig, permissionUtil, i18n, testCaseManager);
                                                    helper.linkTestCaseToRequirements(newTestCase.getKey(), reqKeys, cloneParamBean.getUser());
                                                }
                                            }

                                        }
                                    }
                                }catch(Exception e){
                                    // Any failure after the clone starts is logged and the loop
                                    // continues with the next member; the method still returns
                                    // true.
                                    log.debug(e.getMessage(),e);
                                    log.error(e.getMessage());
                                }
                            }
                        }                        
                    }
                    counter++;

                }
                // The final write marks the job complete even when members were skipped.
                activeJobService.updateValueForGivenKey("TEST_CASE_CLONE_KEY_" + cloneParamBean.getUser().getKey(), String.valueOf("1"));
            }else{
                throw new InvalidDataException(i18n.getText("synapse.test.suite.tree.move.copy.error.invalid.tgt"));
            }
        }else{
            throw new InvalidDataException(i18n.getText("synapse.test.suite.tree.move.copy.error.invalid.tgt"));
        }
        return true;
    }

    @Override
    public TestSuiteOutputBean getRootTestSuite(Integer memberId) throws InvalidDataException {

        if(memberId != null){
            // Only null is rejected; the manager finds the root for the member id.
            return testSuiteManager.getRootTestSuite(memberId);

        }else{
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuitememberid"));
        }
    }

    @Override
    public List<Issue> getTestCasesForTestSuite( Integer tSuiteId) throws InvalidDataException {

        // Collects issues for the manager's test case ids, dropping ids that no longer resolve or
        // that the current user cannot view; the result is empty, not null, when none qualify.
        List<Issue> testCaseIds = new ArrayList<Issue>();
        log.info("Retrieving testcases for the suite id:"+tSuiteId);
        if (tSuiteId!=null) {

            if(testSuiteManager.isValidTestSuite(tSuiteId)){

                List<Long> rawTestCaseIds = testSuiteManager.getTestCasesForTestSuite(tSuiteId);


                if(rawTestCaseIds!=null && rawTestCaseIds.size()>0){

                    for(Long testCaseId : rawTestCaseIds){
                        Issue testCase = issueManager.getIssueObject(testCaseId);
                        if(testCase!=null && permissionUtil.hasViewPermission(testCase)){
                            testCaseIds.add(testCase);
                        }
                    }
                }

                return testCaseIds;
            }else{
                log.debug("Invalid TestSuite ID received "+tSuiteId);
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",tSuiteId));
            }

        }else{
            log.debug("Null object received where TestSuiteId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));

        }
    }

    @Override
    public TestSuiteOutputBean getRootTestSuiteForMemberSuite(Integer memberSuiteId) throws InvalidDataException {


        log.debug("Fetching root suite for the given membersuite id:"+memberSuiteId);
        // Unlike most lookups here, a null id returns null instead of throwing.
        if(memberSuiteId != null){
            return testSuiteManager.getRootTestSuiteForMemberSuite(memberSuiteId);
        }else{
            return null;
        }


    }

    @Override
    public void addLabel(Integer tSuiteId, String label)
            throws InvalidDataException {

        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Creating a new label :");
            builder.append(label);
            builder.append(" in suite with id :");
            builder.append(tSuiteId);
            log.debug(builder.toString());
        }
        // Label rules mirror those for suite names: the suite must exist, the label must not be
        // blank, its trimmed length must be at most 255, and it is stored trimmed.
        if(tSuiteId != null){
            if(testSuiteManager.isValidTestSuite(tSuiteId)){
                if(label != null && label.trim().length()>0){
                    if(label.trim().length()>255){
                        if(log.isDebugEnabled()){
                            log.debug("Length of label should not exceed 255 characters");
                        }
                        throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.label.length"));
                    }
                    testSuiteManager.addLabel(tSuiteId, label.trim());
                }else{
                    if(log.isDebugEnabled()){
                        log.debug("Lable received EMPTY or NULL");
                    }
                    throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.label"));
                }
            }else{
                log.debug("Invalid TestSuite ID received "+tSuiteId);
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",tSuiteId));
            }
        }else{
            log.debug("Null object received where TestSuiteId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));

        }
    }

    @Override
    public void removeLabel(Integer tSuiteLabelId)
            throws InvalidDataException {

        if (log.isDebugEnabled()) {
            log.debug("Remove label with ID:"+tSuiteLabelId);
        }
        if(tSuiteLabelId != null){
            // The label id is checked for existence first, so unknown ids raise their own message.
            if(testSuiteManager.isValidLabel(tSuiteLabelId)){
                testSuiteManager.removeLabel(tSuiteLabelId);
            }else{
                log.debug("Invalid testsuitelabel ID received :"+tSuiteLabelId);
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuitelabelid",tSuiteLabelId));
            }
        }else{
            log.debug("Null object received where TestSuiteLabelId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuitelabelid"));
        }
    }

    @Override
    public void addMember(Integer tSuiteId, List<Long> memberIds,
            TestSuiteMemberTypeEnum memberType) throws InvalidDataException {

        if(log.isDebugEnabled()){
            StringBuilder builder  = new StringBuilder();
            builder.append("Adding members with id :");
            builder.append(memberIds);
            builder.append(" of type:");
            builder.append(memberType);
            builder.append(" to testsuite with ID:");
            builder.append(tSuiteId);
            log.debug(builder.toString());
        }

        if(tSuiteId != null){

            if(testSuiteManager.isValidTestSuite(tSuiteId)){

                // Every member id is validated before any is added, so one invalid id aborts the
                // call with nothing written. This form checks existence and view permission but,
                // unlike the single-member addMember, does not look for the test case elsewhere in
                // the tree.
                for(Long memberId : memberIds){
                    if (TestSuiteMemberTypeEnum.TESTCASE.equals(memberType)){
                        Issue tcIssue = issueManager.getIssueObject(memberId);
                        if (tcIssue == null) {

                            log.debug("Invalid testcase id received :"+memberId);
                            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.member.testcaseid",memberId));
                        } else if(!permissionUtil.hasViewPermission(tcIssue)){
                            log.debug("Permission Violation! User cannot View Issue:"+tcIssue.getKey());
                            throw new InvalidDataException(i18n.getText("synapse.common.message.permission.error", tcIssue.getKey()));
                        }
                    } else if (TestSuiteMemberTypeEnum.TESTSUITE.equals(memberType)){

                        if(!testSuiteManager.isValidTestSuite(memberId.intValue())){
                            log.debug("Invalid testsuite member id received : "+memberId);
                            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.member.testsuiteid",memberId));
                        }
                    }else{
                        log.debug("Invalid membertype received :"+memberType);
                        throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.membertype",memberType));

                    }
                }

                // The second pass writes each membership through the manager directly.
                for(Long memberId : memberIds){
                    testSuiteManager.addMember(
                            tSuiteId, memberId, memberType.getValue());
                }
            }else{
                log.debug("Invalid TestSuite ID received "+tSuiteId);
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",tSuiteId));
            }
        }else{
            log.debug("Null object received where TestSuiteId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));

        }
    }


    @Override
    public void addMember(List<Integer> tSuiteIds, Long memberId,
            TestSuiteMemberTypeEnum memberType) throws InvalidDataException {

        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Add member with Id :");
            builder.append(memberId);
            builder.append(" to test suites:");
            builder.append(tSuiteIds);
            builder.append(" with membertype:");
            builder.append(memberType);
            log.debug(builder.toString());
        }

        // The member is validated once up front, then every target suite, before any add.
        if(memberId == null){
            log.debug("Null object received where MemberId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuitemember"));
        } else {

            if (TestSuiteMemberTypeEnum.TESTCASE.equals(memberType)){
                Issue tcIssue = issueManager.getIssueObject(memberId);
                if (tcIssue == null) {

                    log.debug("Invalid testcase id received :"+memberId);
                    throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.member.testcaseid",memberId));
                } else if(!permissionUtil.hasViewPermission(tcIssue)){
                    log.debug("Permission Violation! User cannot View Issue:"+tcIssue.getKey());
                    throw new InvalidDataException(i18n.getText("synapse.common.message.permission.error", tcIssue.getKey()));
                }
            } else if (TestSuiteMemberTypeEnum.TESTSUITE.equals(memberType)){

                if(!testSuiteManager.isValidTestSuite(memberId.intValue())){
                    log.debug("Invalid testsuite member id received : "+memberId);
                    throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.member.testsuiteid",memberId));
                }
            }else{
                log.debug("Invalid membertype received :"+memberType);
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.membertype",memberType));

            }

        }

        if(tSuiteIds != null && tSuiteIds.size()>0){

            for(Integer tSuiteId : tSuiteIds){
                if(!testSuiteManager.isValidTestSuite(tSuiteId)){
                    log.debug("Invalid TestSuite ID received "+tSuiteId);
                    throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",tSuiteId));
                }
            }

            for(Integer tSuiteId : tSuiteIds){
                // Each add goes through the single-member addMember, which validates again and
                // applies the tree check per suite; a failure there leaves earlier suites already
                // updated.
                addMember(tSuiteId, memberId, memberType);
            }

        }else{
            log.debug("Null object received where TestSuiteId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));

        }

    }


    @Override
    public void removeMember(Integer tSuiteMemberId)
            throws InvalidDataException {

        if (log.isDebugEnabled()) {
            log.info("Deleting testsuite member with id : " + tSuiteMemberId);
        }
        if (tSuiteMemberId!= null) {
            // Only an existing membership id is removed; unknown ids throw.
            if (testSuiteManager.isValidMember(tSuiteMemberId)){
                testSuiteManager.removeMember(tSuiteMemberId);
            }else{
                log.debug("Invalid TestSuiteMember ID received "+tSuiteMemberId);
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuitememberid",tSuiteMemberId));
            }
        }else{
            log.debug("Null object received where TestSuiteMemberId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuitememberid"));

        }
    }

    @Override
    public void removeMember(Integer testSuiteId,
            Long tcIssueId) throws InvalidDataException {

        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Removes Testsuite membership with testsuite Id :");
            builder.append(testSuiteId);
            builder.append(" testcase Id :");
            builder.append(tcIssueId);
            log.debug(builder.toString());
        }

        // The suite must exist and the issue id must resolve to an issue before the manager
        // removes the pair; the no-input message names the configured 'Test Case' label.
        if(testSuiteId != null){
            if(testSuiteManager.isValidTestSuite(testSuiteId)){
                if(tcIssueId!=null){
                    Issue tcIssue = issueManager.getIssueObject(tcIssueId);
                    if(tcIssue!=null){
                        testSuiteManager.removeMember(testSuiteId, tcIssueId);
                    }else{
                        if(log.isDebugEnabled()){
                            log.debug("testcaseIssue received is Invalid");
                        }
                        throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", tcIssueId));
                    }
                }else{
                    if(log.isDebugEnabled()){
                        log.debug("testcaseIssue argument received as NULL");
                    }
                    throw new InvalidDataException(
                            i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Case")));

                }
            }else{
                log.debug("Invalid TestSuite ID received "+testSuiteId);
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",testSuiteId));
            }
        }else{
            log.debug("Null object received where TestSuiteId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));

        }



    }

    @Override
    public List<TestSuiteOutputBean> getTestSuites(Long projectId, String testSuiteName)
            throws InvalidDataException {

        if(log.isDebugEnabled()){
            log.debug("Retrieving testsuites for project with id :"+projectId);
        }
        if(projectId != null){
            // The project must exist; the name filter is passed to the manager unchanged.
            Project p = projectManager.getProjectObj(projectId);
            if(p != null){


                return testSuiteManager.getTestSuites(projectId, testSuiteName);
            }else{
                if(log.isDebugEnabled()){
                    log.debug("Invalid project ID received : "+projectId);
                }
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.projectid",projectId));
            }
        }else{
            if(log.isDebugEnabled()){
                log.debug("Null object received where projectId is expected");
            }
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.projectid"));
        }
    }

    @Override
    public List<TestSuiteOutputBean> getApplicableTestSuitesForMembership(Integer tSuiteId) throws InvalidDataException {

        if(log.isDebugEnabled()){
            log.debug("Retrieving applicable testsuites for membership for the suite id:"+tSuiteId);
        }

        // Starts empty, so an existing suite with no eligible candidates yields an empty list.
        List<TestSuiteOutputBean> applicableSuites =  new ArrayList<TestSuiteOutputBean>();

        if(tSuiteId != null){
            if(testSuiteManager.isValidTestSuite(tSuiteId)){

                List<TestSuiteOutputBean> tSuites = testSuiteManager.getApplicableTestSuitesForMembership(tSuiteId);

                List<TestSuiteMemberOutputBean> tsMembers = testSuiteManager.getSuiteTypeTestSuiteMembers();

                for(TestSuiteOutputBean tSuite: tSuites){
                    // The suite itself is never a candidate.
                    if(tSuiteId.equals(tSuite.getID())){
                        continue;
                    }else{
                        // A candidate is dropped when following members down from it reaches
                        // tSuiteId, since linking the two would close a loop. The full suite-type
                        // member list is fetched once and reused for every check.
                        boolean hasRecursion = hasRecursiveReferenceInChildren(tSuiteId,tSuite.getID(),tsMembers);
                        if(hasRecursion){
                            if(log.isDebugEnabled()){
                                log.debug("Tree has recursive reference, Ignoring suite with id :"+tSuite.getID());
                            }
                            continue;
                        }else{
                            applicableSuites.add(tSuite);
                        }
                    }
                }

                return applicableSuites;
            }else{
                log.debug("Invalid TestSuite ID received "+tSuiteId);
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",tSuiteId));
            }
        }else{
            log.debug("Null object received where TestSuiteId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));
        }
    }

    /**
     * Depth-first search from nodeId over the suite-type member list: each member whose
     * getTestSuiteRepresenation id equals the current node is followed to its memberId, and the
     * search returns true as soon as rootId is reached. Example: rootId 5 and nodeId 8, with
     * entries 8→12 and 12→5: 8 is not 5, 12 is not 5, then 5 matches, so the result is true.
     */
    private boolean hasRecursiveReferenceInChildren(Integer rootId, Integer nodeId, List<TestSuiteMemberOutputBean> tsMembers) {

        if(log.isDebugEnabled()){
            StringBuilder builder = new StringBuilder();
            builder.append("Checking recursive reference = RootId:");
            builder.append(rootId);
            builder.append(", NodeId:");
            builder.append(nodeId);
            log.debug(builder.toString());
        }

        if(rootId.equals(nodeId)){
            log.debug("Recursion Found!");
            return true;
        }else if(tsMembers!=null && tsMembers.size()>0){
            for(TestSuiteMemberOutputBean tsMember:tsMembers){
                if(nodeId.equals(tsMember.getTestSuiteRepresenation().getID())){
                    boolean hasRecursion = hasRecursiveReferenceInChildren(rootId,tsMember.getMemberId().intValue(),tsMembers);
                    if(hasRecursion) {return hasRecursion;}
                }
            }
        }
        log.debug("No recursion :)");
        return false;
    }

    @Override
    public List<TestSuiteOutputBean> getTestSuitesInTestCase(Long tcIssueId)
            throws InvalidDataException {

        if(log.isDebugEnabled()){
            log.debug("Retrieving testsuites in testcase with id :"+tcIssueId);
        }
        if(tcIssueId != null){
            // The test case id must resolve to an issue before the manager is asked for its
            // suites.
            Issue tcIssue = issueManager.getIssueObject(tcIssueId);
            if(tcIssue!=null){
                return testSuiteManager.getTestSuitesInTestCase(tcIssueId);
            }else{
                if(log.isDebugEnabled()){
                    log.debug("testcaseIssue received is Invalid");
                }
                throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", tcIssueId));
            }
        }else{
            if(log.isDebugEnabled()){
                log.debug("testcaseIssue argument received as NULL");
            }
            throw new InvalidDataException(
                    i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Case")));

        }
    }

    @Override
    public String getRootPathName(TestSuiteOutputBean tSuite) throws InvalidDataException {

        if(log.isDebugEnabled()){
            log.debug("Fetching the root path for the given suite id:"+tSuite);
        }
        if (tSuite!=null) {

            // Validity is checked on the bean's id; the manager builds the path from the id and
            // the name.
            if(testSuiteManager.isValidTestSuite(tSuite.getID())){
                return testSuiteManager.getRootPathName(tSuite.getID(),tSuite.getName());
            }else{
                log.debug("Invalid TestSuite ID received "+tSuite);
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",tSuite));
            }
        }else{
            log.debug("Null object received where TestSuiteId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));

        }
    }

    @Override
    public List<TestSuiteOutputBean> getRootTestSuitesByState(Long projectId, boolean onlyActiveTestSuites) throws InvalidDataException {

        if(log.isDebugEnabled()){
            log.debug("Get Root Test Suites by state :"+projectId);
        }

        // Existence of the project is the only check before the state-filtered lookup.
        if(projectManager.getProjectObj(projectId) != null){
            return testSuiteManager.getRootTestSuitesByState(projectId, onlyActiveTestSuites);
        }else{
            if(log.isDebugEnabled()){
                log.debug("Invalid project received");
            }
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.projectid",projectId));
        }
    }

    @Override
    public List<TestSuiteOutputBean> getTestSuitesForTestCase(Long tcIssueId)
            throws InvalidDataException {

        if(log.isDebugEnabled()){
            log.debug("Retrieving testsuites for testcase with id :"+tcIssueId);
        }
        if(tcIssueId != null){
            Issue tcIssue = issueManager.getIssueObject(tcIssueId);
            if(tcIssue!=null){
                // The test case issue's own project id scopes the manager's lookup.
                return testSuiteManager.getTestSuitesForTestCase(tcIssueId, tcIssue.getProjectId(), true);
            }else{
                if(log.isDebugEnabled()){
                    log.debug("testcaseIssue received is Invalid");
                }
                throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", tcIssueId));
            }
        }else{
            if(log.isDebugEnabled()){
                log.debug("testcaseIssue argument received as NULL");
            }
            throw new InvalidDataException(
                    i18n.getText("errormessage.validation.noinput", synapseConfig.getPropertyValue("Test Case")));

        }

    }

    @Override
    public List<Issue> getTestCasesBySuiteName(
            String suiteName, String projectId) throws InvalidDataException {

        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("GetTestCasesBySuiteName:suiteName");
            builder.append(suiteName);
            builder.append(", projectId:");
            builder.append(projectId);
            log.debug(builder.toString());
        }

        if(suiteName != null){

            List<Issue> suites = new ArrayList<Issue>();

            // '/' separates path levels. StringTokenizer skips empty tokens, so 'Root//Child'
            // counts 2 tokens and 'Root/' counts 1.
            StringTokenizer stringTokenizer = new StringTokenizer(suiteName,"/");

            log.debug("stringTokenizer.countTokens() : "+stringTokenizer.countTokens());

            if(stringTokenizer.countTokens()==1){
                // With a single token the untokenised string is passed on, so 'Root/' is looked up
                // as 'Root/', slash included.
                suites = getTestCasesForSuite(suiteName,projectId);
                log.debug("suites for root test suite name : "+suites);
            }else{
                suites = getTestCasesForFullSuitePath(suiteName,projectId);
                log.debug("suites for  test suite path : "+suites);
            }
            return suites;
        }else{
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.name"));
        }                
    }


    /**
     * Resolves a path such as 'Root/Child' level by level. The first token selects suites by name;
     * each pass gathers their child suite ids into a string such as '(4,9)' and, while tokens
     * remain, loads those children and takes the next token as the name to match. On the pass
     * where no tokens remain, suites whose name equals the current token exactly contribute their
     * viewable test cases and, through recursiveTestSuite, those of all nested suites.
     */
    private List<Issue> getTestCasesForFullSuitePath(String suiteName, String projectId){

        if (log.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("GetTestCasesForFullSuitePath:suiteName");
            builder.append(suiteName);
            builder.append(", projectId:");
            builder.append(projectId);
            log.debug(builder.toString());
        }
        StringTokenizer stringTokenizer = new StringTokenizer(suiteName,"/");
        suiteName = stringTokenizer.nextToken();

        List<Issue> tSuiteBeans = new ArrayList<Issue>();
        List<TestSuiteOutputBean> tSuites = testSuiteManager.getTestSuitesForName(suiteName,projectId);

        // Walk down the path one level per token, collecting the child suite ids of each level
        while(tSuites != null && tSuites.size()>0){


            StringBuilder tsIds = new StringBuilder("(");
            int counter = 0;
            // Consecutive suites with the same name are handled once; only the first of each run
            // contributes child ids and test cases.
            String prevSuiteName = "";
            for(TestSuiteOutputBean testSuite : tSuites){

                if(!prevSuiteName.equals(testSuite.getName())){
                    prevSuiteName = testSuite.getName();
                    List<TestSuiteMemberOutputBean> testSuiteMembers = testSuite.getTestSuiteMembers();
                    if(testSuiteMembers != null){

                        for(TestSuiteMemberOutputBean testSuiteMember: testSuiteMembers){

                            if(testSuiteMember.getMemberType().intValue() == TestSuiteMemberTypeEnum.TESTSUITE.getValue()){
                                // Commas go only between ids, so three children give '(3,7,9)'.
                                if(counter!=0){
                                    tsIds.append(",");
                                }
                                tsIds.append(testSuiteMember.getMemberId());
                                counter++;
                            }

                            // Test cases are collected only at the last level and only from suites
                            // whose name matches that token exactly, case included.
                            if(stringTokenizer.hasMoreTokens() == false && suiteName != null && testSuite.getName().equals(suiteName)){

                                if(testSuiteMember.getMemberType().intValue() == TestSuiteMemberTypeEnum.TESTCASE.getValue()){
                                    Issue tcIssue = issueManager.getIssueObject(testSuiteMember.getMemberId());
                                    if(tcIssue != null){
                                        if(permissionUtil.hasViewPermission(tcIssue)){
                                            tSuiteBeans.add(tcIssue);
                                        }else{
                                            if(log.isDebugEnabled()){
                                                log.debug("Permission Violation! User does not have view permission on issue:"+tcIssue.getKey());
                                            }
                                        }
                                    }else{
                                        log.debug("Invalid issue ID : "+testSuiteMember.getMemberId());
                                    }
                                }else{

                                    TestSuiteOutputBean dmyTestSuite = testSuiteManager.getTestSuiteBean(testSuiteMember.getMemberId().intValue());
                                    tSuiteBeans = recursiveTestSuite(tSuiteBeans,dmyTestSuite);
                                }
                            }
                        }
                    }
                }
            }
            tsIds.append(")");
            // A string longer than '()' means at least one child id was found; with no ids or no
            // further tokens the walk ends.
            if(tsIds.length()>2 && stringTokenizer.hasMoreTokens()){
                suiteName = stringTokenizer.nextToken();
                tSuites = testSuiteManager.getTestSuitesForIds(tsIds.toString(),projectId);
            }else{
                tSuites = null;
            }
        }
        return tSuiteBeans;
    }

        /**
         * Adds every viewable test case under the given suite, descending into child suites depth
         * first, and returns the same list it was given.
         */
        private List<Issue> recursiveTestSuite(List<Issue> tSuiteBeans,
                TestSuiteOutputBean dmyTestSuite) {

            if(dmyTestSuite != null && dmyTestSuite.getTestSuiteMembers() != null){
                int dmyCounter = 0;
                for(TestSuiteMemberOutputBean dmyTSM : dmyTestSuite.getTestSuiteMembers()){

                    if(dmyTSM.getMemberType().intValue() == TestSuiteMemberTypeEnum.TESTCASE.getValue()){
                        Issue tcIssue = issueManager.getIssueObject(dmyTSM.getMemberId());
                        if(tcIssue != null){
                            if(permissionUtil.hasViewPermission(tcIssue)){
                                tSuiteBeans.add(tcIssue);
                            }else{
                                if(log.isDebugEnabled()){
                                    log.debug("Permission Violation! User does not have view permission on issue:"+tcIssue.getKey());
                                }
                            }
                        }else{
                            log.debug("Invalid issue ID : "+dmyTSM.getMemberId());
                        }
                        dmyTestSuite = null;
                    }else{
                        dmyTestSuite = testSuiteManager.getTestSuiteBean(dmyTSM.getMemberId().intValue());
                        tSuiteBeans = recursiveTestSuite(tSuiteBeans,dmyTestSuite);
                    }
                }
            }
            return tSuiteBeans;
        }

    /**
     * Collects the viewable test cases of every suite the manager returns for the name; a test
     * case held by two such suites appears twice.
     */
    private List<Issue> getTestCasesForSuite(String suiteName, String projectId) {

        if (log.isDebugEnabled()) {
            log.debug("Fetching Root Suites with name:"+suiteName + " projectId : "+projectId);
        }

        List<TestSuiteOutputBean> tSuites = testSuiteManager.getTestSuitesForName(suiteName, projectId);
        log.debug("tSuites : "+tSuites);
        List<Issue> tSuiteBeans = new ArrayList<Issue>();
        for(TestSuiteOutputBean ts : tSuites){

            List<Long> tcIds = testSuiteManager.getTestCasesForTestSuite(ts.getID());
            log.debug("tcIds : "+tcIds);
            for(Long tcId : tcIds){
                Issue tcIssue = issueManager.getIssueObject(tcId);
                if(tcIssue != null){
                    if(permissionUtil.hasViewPermission(tcIssue)){
                        tSuiteBeans.add(tcIssue);
                    }else{
                        if(log.isDebugEnabled()){
                            log.debug("Permission Violation! User does not have view permission on issue:"+tcIssue.getKey());
                        }
                    }
                }else{
                    log.debug("Invalid issue ID : "+tcId);
                }
            }
        }
        log.debug("tSuiteBeans"+tSuiteBeans);
        return tSuiteBeans;
    }

    @Override
    public List<TestSuiteOutputBean> getRootTestSuites() {
        if(log.isDebugEnabled()){
            log.debug("Retrieves root test suites in application");
        }
        // No project filter: the manager returns root suites across the application.
        return testSuiteManager.getRootSuiteEntities();
    }

    @Override
    public String getRootPath(Integer tSuiteId) throws InvalidDataException {
        if(log.isDebugEnabled()){
            log.debug("Fetching the root path for the given suite id:"+tSuiteId);
        }
        if (tSuiteId!=null) {

            if(testSuiteManager.isValidTestSuite(tSuiteId)){
                return testSuiteManager.getRootPath(tSuiteId);
            }else{
                log.debug("Invalid TestSuite ID received "+tSuiteId);
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",tSuiteId));
            }
        }else{
            log.debug("Null object received where TestSuiteId is expected");
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));

        }
    }

    @Override
    public Map<String, Integer> getMemberAndTestSuiteForRootSuite(
            Integer testSuiteId) throws InvalidDataException {

        if(log.isDebugEnabled()){
            log.debug("Retrieves the Map which has TestCase as Key and associated test Suite for given RootTestSuite:"+testSuiteId);
        }
        if(testSuiteId != null){

            if(testSuiteManager.isValidTestSuite(testSuiteId)){
                TestSuiteOutputBean testSuite = testSuiteManager.getTestSuiteBean(testSuiteId);
                // Maps each viewable test case key under the suite to the id of the suite that
                // directly holds it.
                Map<String,Integer> tcAndTSuiteMap = new HashMap<String,Integer>();
                tcAndTSuiteMap = getMemberAndTestSuite(testSuite,tcAndTSuiteMap);
                return tcAndTSuiteMap;
            }else{
                if(log.isDebugEnabled()){
                    log.debug("Invalid TestSuite ID received "+testSuiteId);
                }
                throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",testSuiteId));
            }
        }else{
            if(log.isDebugEnabled()){
                log.debug("Null object received where TestSuiteId is expected");
            }
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.no.testsuiteid"));

        }
    }

    /**
     * Depth-first walk that fills the map; a key reached through more than one suite keeps the id
     * of the last suite visited, because put replaces the earlier entry. Example: a test case held
     * by child 7 and later by child 9 maps to 9.
     */
    private Map<String, Integer> getMemberAndTestSuite(TestSuiteOutputBean tSuite,Map<String, Integer> tcAndTSuiteMap){

        List<TestSuiteMemberOutputBean> tsMembers = tSuite.getTestSuiteMembers();
        if(tsMembers!=null && tsMembers.size()>0){
            for(TestSuiteMemberOutputBean tsMember:tsMembers){
                if(TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(tsMember.getMemberType())){
                    Issue tcIssue = issueManager.getIssueObject(tsMember.getMemberId());
                    if(tcIssue != null){
                        if(permissionUtil.hasViewPermission(tcIssue)){
                            tcAndTSuiteMap.put(tcIssue.getKey(),tSuite.getID());
                        }else{
                            if(log.isDebugEnabled()){
                                log.debug("Permission Violation! User does not have view permission on issue:"+tcIssue.getKey());
                            }
                        }
                    }else{
                        log.debug("Invalid issue ID : "+tsMember.getMemberId());
                    }
                }else if(TestSuiteMemberTypeEnum.TESTSUITE.getValue().equals(tsMember.getMemberType())){
                    tcAndTSuiteMap = getMemberAndTestSuite(testSuiteManager.getTestSuiteBean(tsMember.getMemberId().intValue()), tcAndTSuiteMap);
                }
            }
        }
        return tcAndTSuiteMap;
    }

    /**
     * Trims and upper-cases the candidate before checking the suite's child names; a null or empty
     * name list means no clash.
     */
    public boolean isNameAlreadyExists(Integer testSuiteId , String childName){

        List<String> subTestSuites = getMemberTestSuiteNames(testSuiteId);
        if(subTestSuites!=null && subTestSuites.size()>0 && subTestSuites.contains(childName.trim().toUpperCase())){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Marks every listed custom field with Optional.of(true), forming the selection map passed as
     * the last argument of the seven-argument validateClone.
     */
    private Map<CustomField, Optional<Boolean>> getCloneOptionSelections(
            List<CustomField> customFields) {
        Map<CustomField, Optional<Boolean>> cloneOptionSelections = Maps.newHashMap();
        for(CustomField cf : customFields){
            Optional<Boolean> cloneOptionSelection = Optional.of(true);
            cloneOptionSelections.put(cf, cloneOptionSelection);
        }
        return cloneOptionSelections;

    }

    @Override
    public List<Integer> getTestSuiteMemberIds(Integer testSuiteId)
            throws InvalidDataException {

        List<Integer> memberIds = null;

        // No null check on the id here; its validity is left to the manager.
        if(testSuiteManager.isValidTestSuite(testSuiteId)){
            memberIds = testSuiteManager.getTestSuiteMemberIds(testSuiteId);

            return memberIds;
        } else {
            if(log.isDebugEnabled()){
                log.debug("Invalid TestSuite ID received "+testSuiteId);
            }
            throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.invalid.testsuiteid",testSuiteId));
        }
    }

    @Override
    public List<TestSuiteMemberOutputBean> getTestSuiteMembersOfCycle(
            Integer testSuiteId, Integer testCycleId, ApplicationUser user) throws InvalidDataException {

        // Starts from the suite's direct members for the cycle as the manager returns them, then
        // appends each child suite member whose subtree holds at least one cycle member, recording
        // that count on the member bean. The list is sorted by the bean's natural order; it can be
        // null when the manager returns null and no child qualifies.
        List<TestSuiteMemberOutputBean> testSuiteMembers = testSuiteManager.getTestSuiteMembersOfCycle(testSuiteId,testCycleId, user);

        TestSuiteOutputBean testSuite = testSuiteManager.getTestSuite(testSuiteId);
        if(testSuite != null){
            if(testSuite!=null && testSuite.getTestSuiteTypeMembers()!=null && testSuite.getTestSuiteTypeMembers().size()>0){
                for(TestSuiteMemberOutputBean member:testSuite.getTestSuiteTypeMembers()){
                    int transitiveMemberCount = getTransitiveTestCaseMembersCount(member.getMemberId().intValue(),testCycleId, user);

                    if(transitiveMemberCount > 0){
                        if(testSuiteMembers !=null){
                            testSuiteMembers.add(member);
                        }else{
                            testSuiteMembers = new ArrayList<TestSuiteMemberOutputBean>();
                            testSuiteMembers.add(member);
                        }
                        member.setTransitiveMemberCount(transitiveMemberCount);
                    }
                }
            }
        }
        if(testSuiteMembers != null && testSuiteMembers.size()>0){
            Collections.sort(testSuiteMembers);
        }

        return testSuiteMembers;
    }

    @Override
    public int getTransitiveTestCaseMembersCount(Integer testSuiteId,
            Integer testCycleId, ApplicationUser user) throws InvalidDataException {

        int memberCount = 0;

        // Sum of the direct cycle members and, recursively, those of every child suite. Example: 3
        // direct, a child with 2 and a grandchild with 1 give 6. A suite the manager cannot find
        // counts 0.
        TestSuiteOutputBean testSuite = testSuiteManager.getTestSuite(testSuiteId);
        if(testSuite!=null){

            List<TestSuiteMemberOutputBean> testCaseMembers = testSuiteManager.getTestSuiteMembersOfCycle(testSuite.getID(),testCycleId, user);
            if(testCaseMembers != null && testCaseMembers .size()>0){
                memberCount = testCaseMembers.size();
            }

            if(testSuite.getTestSuiteTypeMembers()!=null && testSuite.getTestSuiteTypeMembers().size()>0){
                for(TestSuiteMemberOutputBean member:testSuite.getTestSuiteTypeMembers()){
                    memberCount += getTransitiveTestCaseMembersCount(member.getMemberId().intValue(), testCycleId, user);
                }
            }
        }

        return memberCount;
    }

    @Override
    public List<TestSuiteMemberOutputBean> getTransitiveTestCaseMembers(Integer testSuiteId, Integer testCycleId, ApplicationUser user)
            throws InvalidDataException {

        List<TestSuiteMemberOutputBean> members = new ArrayList<>();

        TestSuiteOutputBean testSuite = testSuiteManager.getTestSuite(testSuiteId);
        if(testSuite!=null){

            // Gathers the same members that getTransitiveTestCaseMembersCount counts: direct ones
            // first, then each child's subtree in order.
            List<TestSuiteMemberOutputBean> transitiveMembers = testSuiteManager.getTestSuiteMembersOfCycle(testSuite.getID(),testCycleId, user);
            members.addAll(transitiveMembers);

            if(testSuite.getTestSuiteTypeMembers()!=null && testSuite.getTestSuiteTypeMembers().size()>0){
                for(TestSuiteMemberOutputBean member:testSuite.getTestSuiteTypeMembers()){
                    members.addAll(getTransitiveTestCaseMembers(member.getMemberId().intValue(), testCycleId, user));
                }
            }
        }
        return members;
    }

    @Override
    public TestSuiteMemberOutputBean getTestSuiteMemberOfCycle(Integer testSuiteId, Integer testCycleId, Long testCaseId)
            throws InvalidDataException {

        // Null when the suite is unknown or when the manager finds no matching member.
        TestSuiteMemberOutputBean member = null;
        TestSuiteOutputBean testSuite = testSuiteManager.getTestSuite(testSuiteId);
        if(testSuite != null){
            member = testSuiteManager.getTestSuiteMemberOfCycle(testSuiteId,testCycleId, testCaseId);
        }
        return member;
    }


    @Override
    public Collection<TestSuiteMemberOutputBean> getTestSuiteMembersOfPlan(Integer testSuiteId, Long testPlanId) throws InvalidDataException {

        TestSuiteOutputBean testSuite = testSuiteManager.getTestSuite(testSuiteId);

        // Returns null for an unknown suite; the transitive variants treat that as having no
        // members.
        if(testSuite != null){
            return testSuiteManager.getTestSuiteMembersOfPlan(testSuiteId,testPlanId);
        }
        return null;

    }

    @Override
    public Collection<TestSuiteMemberOutputBean> getTestSuiteMembersOfPlanTransitive(Integer testSuiteId, Long testPlanId) throws InvalidDataException {

        Collection<TestSuiteMemberOutputBean> allMembers = new ArrayList<TestSuiteMemberOutputBean>();

        // Suite-type members are replaced by the plan members of their subtree, so only non-suite
        // members end up in the result.
        Collection<TestSuiteMemberOutputBean> testSuiteMembers = getTestSuiteMembersOfPlan(testSuiteId,testPlanId);
        if(testSuiteMembers!=null && testSuiteMembers.size()>0){
            for(TestSuiteMemberOutputBean testSuiteMember: testSuiteMembers){
                if(testSuiteMember.getMemberType().equals(TestSuiteMemberTypeEnum.TESTSUITE.getValue())){
                    allMembers.addAll(getTestSuiteMembersOfPlanTransitive(testSuiteMember.getTestSuiteRepresenation().getID(), testPlanId));
                }else{
                    allMembers.add(testSuiteMember);
                }
            }
        }
        return allMembers;
    }


    @Override
    public int getTestSuiteMembersCountOfPlan(Integer testSuiteId, Long testPlanId) throws InvalidDataException {
        TestSuiteOutputBean testSuite = testSuiteManager.getTestSuite(testSuiteId);
        if(testSuite != null){
            return testSuiteManager.getTestSuiteMembersCountOfPlan(testSuiteId,testPlanId);
        }
        // -1 marks an unknown suite, distinct from a real count of 0.
        return -1;
    }


    @Override
    public int getTestSuiteMembersCountOfPlanTransitive(Integer testSuiteId, Long testPlanId) throws InvalidDataException {

        // Counts the members that getTestSuiteMembersOfPlanTransitive would return; an unknown
        // suite counts 0. Example: 2 test cases plus a child suite holding 3 give 5.
        int count = 0;

        Collection<TestSuiteMemberOutputBean> testSuiteMembers = getTestSuiteMembersOfPlan(testSuiteId,testPlanId);
        if(testSuiteMembers!=null && testSuiteMembers.size()>0){
            for(TestSuiteMemberOutputBean testSuiteMember: testSuiteMembers){
                if(testSuiteMember.getMemberType().equals(TestSuiteMemberTypeEnum.TESTSUITE.getValue())){
                    count += getTestSuiteMembersCountOfPlanTransitive(testSuiteMember.getTestSuiteRepresenation().getID(),testPlanId);
                }else{
                    count++;
                }
            }
        }
        return count;
    }

}
