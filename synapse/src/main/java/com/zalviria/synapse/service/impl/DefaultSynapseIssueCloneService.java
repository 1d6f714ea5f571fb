/*
 * Clones a Jira issue as one of three plugin entities (requirement, test case or test plan) and
 * then copies the plugin data tied to it onto the copy. clone dispatches on the entity string to a
 * private method. Each of these first makes the bare issue copy through the shared
 * SynapseIssueCloneHelper and returns the new key, or null when that copy yields no issue.
 * Requirement cloning can clone the linked test cases and recurse into child requirements. Test
 * case cloning rebuilds step parameters and iterations, suite membership and requirement links,
 * and test plan cloning copies members and optionally cycles. An InvalidDataException in a
 * follow-up step is logged, and the new key is still returned.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.IssueCloneParamBean;
import com.zalviria.synapse.bean.IterationParamOutputBean;
import com.zalviria.synapse.bean.RequirementCloneParamBean;
import com.zalviria.synapse.bean.TestCaseCloneParamBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestIterationOutputBean;
import com.zalviria.synapse.bean.TestPlanCloneParamBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.bean.TestStepParamOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.handler.IssueCloneHandler;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.manager.TestCaseManager;
import com.zalviria.synapse.manager.TestPlanManager;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.SynapseIssueCloneService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestParamService;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DefaultSynapseIssueCloneService implements SynapseIssueCloneService{
	
	private final static Logger log = Logger.getLogger(DefaultSynapseIssueCloneService.class);
	
	private final SynapseConfig synapseConfig;
	private final PermissionUtil permissionUtil;
	private final I18nHelper i18n;
	private final IssueManager issueManager;
	private final TestSuiteService testSuiteService;
	private final TestCaseManager testCaseManager;
	/**
	 * Built in the constructor from the injected Jira services and shared by every clone path to
	 * make the issue copy itself.
	 */
	private final SynapseIssueCloneHelper cloneHelper;
	/**
	 * Called with the source and the new issue after each test case copy, both for direct test
	 * case clones and for test cases cloned under a requirement.
	 */
	private final IssueCloneHandler cloneHandler;
	private final TestPlanManager testPlanManager;
	private final TestParamService testParamService;
	
	/**
	 * IssueService, TaskManager and CustomFieldManager are not stored; they only feed the clone
	 * helper built below.
	 */
	public DefaultSynapseIssueCloneService(IssueService issueService, TaskManager taskManager, 
			SynapseConfig synapseConfig, IssueManager issueManager,CustomFieldManager customFieldManager, PermissionUtil permissionUtil, 
			I18nHelper i18n, TestCaseManager testCaseManager, TestPlanManager testPlanManager, TestSuiteService testSuiteService, 
			TestParamService testParamService){
		this.synapseConfig = synapseConfig;
		this.permissionUtil = permissionUtil;
		this.i18n = i18n;
		this.issueManager = issueManager;
		this.testCaseManager = testCaseManager;
		this.testSuiteService = testSuiteService;
		this.testPlanManager = testPlanManager;
		this.testParamService = testParamService;
		
		this.cloneHelper = new SynapseIssueCloneHelper(issueService, taskManager, issueManager, customFieldManager);
		this.cloneHandler = new IssueCloneHandler(synapseConfig, testCaseManager, testPlanManager);
	}
	
	@Override
	public String clone(IssueCloneParamBean cloneParamBean) {
		// Each branch casts the bean to the matching subclass, so the entity string and bean type
		// must agree or a ClassCastException follows; an unmatched string returns null, and a null
		// string throws NullPointerException from the switch.
		switch(cloneParamBean.getCloneEntity()){
			case "REQUIREMET" : 
				return cloneRequirement(cloneParamBean);
			case "TEST_CASE" : 
				return cloneTestCase(cloneParamBean);
			case "TEST_PLAN" : 
				return cloneTestPlan(cloneParamBean);
			default : 
				return null;
		}
	}
	
	/**
	 * Returns the new requirement key, or null when the helper produced no copy, in which case no
	 * test cases or children are touched.
	 */
	private String cloneRequirement(IssueCloneParamBean cloneParamBean){
		RequirementCloneParamBean paramBean = (RequirementCloneParamBean) cloneParamBean;
		Issue newRequirement = cloneHelper.clone(paramBean);
		if(newRequirement != null){
			if(paramBean.isTestCases()){
				TestCaseToRequirementLinkService testCaseService = paramBean.getTestCaseService();
				RequirementService requirementService = paramBean.getRequirementService();
				try {
					// Holds only the new requirement key, so every cloned test case is linked to
					// the copy rather than to the original requirement.
					List<String> singleRequirement = new ArrayList<>();
					singleRequirement.add(newRequirement.getKey());
					List<Issue> testCases = requirementService.getTestCases(paramBean.getIssue().getId());
					if(testCases != null && testCases.size() > 0){
						for(Issue testCase : testCases){
							// Each test case copy inherits the requirement's summary, attachment,
							// link, subtask, custom field, prefix and user options; any other
							// flags on the bean keep their defaults.
							TestCaseCloneParamBean testCaseParamBean = new TestCaseCloneParamBean();
							testCaseParamBean.setIssue(testCase);
							testCaseParamBean.setNewSummary(paramBean.getNewSummary());
							testCaseParamBean.setAttachments(paramBean.isAttachments());
							testCaseParamBean.setLinks(paramBean.isLinks());
							testCaseParamBean.setSubtasks(paramBean.isSubtasks());
							testCaseParamBean.setCustomFields(paramBean.isCustomFields());
							testCaseParamBean.setPrefix(paramBean.isPrefix());
							testCaseParamBean.setUser(paramBean.getUser());
							Issue newTestCase = cloneHelper.clone(testCaseParamBean);
							if(newTestCase != null){
								// Linking happens before the handler runs, and both are skipped
								// for a test case whose copy failed.
								testCaseService.linkRequirement(newTestCase.getKey(), singleRequirement, paramBean.getUser());
								cloneHandler.handle(testCase, newTestCase);
							}
						}
					}
				} catch (InvalidDataException e) {
					log.error(e.getMessage());
					log.debug(e.getMessage(), e);
				}
			}
			
			if(paramBean.isChildRequirements()){
				RequirementService requirementService = paramBean.getRequirementService();
				try {
					List<Issue> children = requirementService.getChildren(paramBean.getIssue().getId());
					if(children != null && children.size() > 0){
						for(Issue child : children){
							// Copies every flag, including childRequirements and testCases, so the
							// recursion below walks the full child tree depth first and clones
							// each child's test cases too.
							RequirementCloneParamBean childCloneParam = new RequirementCloneParamBean();
							childCloneParam.setIssue(child);
							childCloneParam.setNewSummary(paramBean.getNewSummary());
							childCloneParam.setAttachments(paramBean.isAttachments());
							childCloneParam.setLinks(paramBean.isLinks());
							childCloneParam.setSubtasks(paramBean.isSubtasks());
							childCloneParam.setCustomFields(paramBean.isCustomFields());
							childCloneParam.setPrefix(paramBean.isPrefix());
							childCloneParam.setTestCases(paramBean.isTestCases());
							childCloneParam.setChildRequirements(paramBean.isChildRequirements());
							childCloneParam.setRequirementService(paramBean.getRequirementService());
							childCloneParam.setTestCaseService(paramBean.getTestCaseService());
							childCloneParam.setUser(paramBean.getUser());
							
							// A blank key means the child copy failed, and then that child is not
							// attached to the new parent.
							String newChildRequirementKey = cloneRequirement(childCloneParam);
							if(StringUtils.isNotBlank(newChildRequirementKey)){
								// The recursive call yields only a key, so the issue is looked up
								// again to get the id addChild needs.
								Issue newChildRequirement = issueManager.getIssueObject(newChildRequirementKey);
								requirementService.addChild(newRequirement.getId(), newChildRequirement.getId());
							}
						}
					}
				} catch (InvalidDataException e) {
					log.error(e.getMessage());
					log.debug(e.getMessage(), e);
				}
			}
			return newRequirement.getKey();
		}
		return null;
	}
	
	private String cloneTestCase(IssueCloneParamBean cloneParamBean){
		TestCaseCloneParamBean paramBean = (TestCaseCloneParamBean) cloneParamBean;
		Issue newTestCase = cloneHelper.clone(paramBean);
		if(newTestCase != null){
			// The details are read from the new issue after the handler has run, and its steps
			// drive the parameter and iteration work below.
			cloneHandler.handle(paramBean.getIssue(), newTestCase);
			TestCaseDetailsOutputBean newTestCaseDetails = testCaseManager.getTestCaseDetails(newTestCase.getId());
			if(newTestCaseDetails != null){
				List<TestStepOutputBean> stepsOfNewTestCase = newTestCaseDetails.getTestSteps();
				if(stepsOfNewTestCase != null && stepsOfNewTestCase.size() > 0){
					for(TestStepOutputBean newTestStep : stepsOfNewTestCase){
						// For each step, parameters are created from the step text, the step data
						// and the expected result, each tagged with its own reference constant.
						// The step text is always processed, and the other two only when not
						// blank; a failure is logged and the loop moves to the next step.
						TestParamsHelper testParamsHelper = new TestParamsHelper(testParamService);
						try {
							testParamsHelper.createTestStepParamInStepString(newTestCase.getProjectId(), newTestStep.getID(), newTestStep.getStep(), TestStepParamOutputBean.TEST_STEP_PARAM_REF_STEP);
							if(StringUtils.isNotBlank(newTestStep.getStepData())){
								testParamsHelper.createTestStepParamInStepString(newTestCase.getProjectId(), newTestStep.getID(), newTestStep.getStepData(), TestStepParamOutputBean.TEST_STEP_PARAM_REF_STEP_DATA);
							}
							if(StringUtils.isNotBlank(newTestStep.getExpectedResult())){
								testParamsHelper.createTestStepParamInStepString(newTestCase.getProjectId(), newTestStep.getID(), newTestStep.getExpectedResult(), TestStepParamOutputBean.TEST_STEP_PARAM_REF_EXP_RESULT);
							}
						} catch (InvalidDataException e) {
							log.debug(e.getMessage(), e);
							log.error(e.getMessage());
						}
					}
					//get iterations from old test case
					try{
						// Iterations come from the original test case and are rebuilt on the new
						// one.
						List<TestIterationOutputBean> existingTestIterations = (List) testParamService.getTestIterations(paramBean.getIssue().getId());
						if(existingTestIterations != null && existingTestIterations.size() > 0){
							// New iterations are numbered from 1 in the original's order and named
							// by the localized label plus the counter; for example, the second one
							// gets "<label> 2" with order 2.
							int counter = 1;
							for(TestIterationOutputBean testIteration : existingTestIterations){
								TestIterationOutputBean newTestIteration = testParamService.createTestIteration(i18n.getText("synapse.test.params.label.iteration.name") + " " + counter, counter, newTestCase.getId());
								for(IterationParamOutputBean iterationParam : testIteration.getIterationParams()){
									for(TestStepOutputBean testStep : stepsOfNewTestCase){
										// An original iteration parameter is matched to a new step
										// by equal step text. The new step's parameter for the
										// same test param id is then looked up, and the original
										// value id is reused. A parameter is created once for each
										// new step whose text matches.
										if(testStep.getStep().equals(iterationParam.getTestStepParam().getTestStep().getStep())){
											TestStepParamOutputBean testStepParam = testParamService.getTestStepParam(testStep.getID(), iterationParam.getTestStepParam().getTestParam().getId());
											if(testStepParam != null){
												testParamService.createTestIterationParam(newTestIteration.getId(), testStepParam.getId(), iterationParam.getTestParamValue().getId());
											}
										}
									}
								}
								counter++;
							}
						}
					}catch(InvalidDataException e){
						log.debug(e.getMessage(), e);
						log.error(e.getMessage());
					}
					
				}
			}
			
			// The new test case is added as a member of every suite that contains the original.
			if(paramBean.isTestSuites()){
				try {
					List<TestSuiteOutputBean> testSuites = testSuiteService.getTestSuitesInTestCase(cloneParamBean.getIssue().getId());
					if(testSuites != null && testSuites.size() > 0){
						for(TestSuiteOutputBean testSuite : testSuites){
							testSuiteService.addMember(testSuite.getID(), newTestCase.getId(), TestSuiteMemberTypeEnum.TESTCASE, cloneParamBean.getUser());
						}
					}
				} catch (InvalidDataException e) {
					log.error(e.getMessage());
					log.debug(e.getMessage(), e);
				}
			}
			
			if(paramBean.isRequirements()){
				List<String> reqKeys = new ArrayList<>();
				List<Long> requirementIds = testCaseManager.getRequirementIds(cloneParamBean.getIssue());
				// Requirement ids of the original are converted to issues for the cloning user,
				// and only the keys of the returned issues are linked.
				List<Issue> requirements = PluginUtil.convertToIssueObjectsWithViewPermission(requirementIds, cloneParamBean.getUser());
				if(requirements != null && requirements.size() > 0){
					for(Issue requirement : requirements){
						reqKeys.add(requirement.getKey());
					}
					
					TestCaseToRequirementLinkServiceHelper helper = new TestCaseToRequirementLinkServiceHelper(issueManager, synapseConfig, permissionUtil, i18n, testCaseManager);
					try {
						helper.linkTestCaseToRequirements(newTestCase.getKey(), reqKeys, cloneParamBean.getUser());
					} catch (InvalidDataException e) {
						log.error(e.getMessage());
						log.debug(e.getMessage(), e);
					}
				}
			}
			return newTestCase.getKey();
		}
		return null;
		
	}
	
	/**
	 * Returns the new plan key or null. Members are always copied when the copy exists, and cycles
	 * only when the bean asks for them.
	 */
	private String cloneTestPlan(IssueCloneParamBean cloneParamBean){
		TestPlanCloneParamBean paramBean = (TestPlanCloneParamBean) cloneParamBean;
		Issue newTestPlan = cloneHelper.clone(paramBean);
		if(newTestPlan != null){
			cloneTestPlanMembers(cloneParamBean.getIssue(), newTestPlan);
			if(paramBean.isCycles()){
				cloneCycles(cloneParamBean.getIssue(), newTestPlan);
			}
			return newTestPlan.getKey();
		}
		return null;
		
	}
	
	/**
	 * Collects the test case of each member of the original plan, skipping members without one;
	 * when the plan has no members, the manager is not called.
	 */
	private void cloneTestPlanMembers(Issue testPlan, Issue clonedIssue){
		log.info("Cloning Test Plan Members from original issue : "+testPlan+" to issue:"+clonedIssue);
		if(clonedIssue != null){
			List<TestPlanMemberOutputBean> testPlanMemberBeans = testPlanManager.getTestPlanMembers(testPlan);
			if(testPlanMemberBeans != null && testPlanMemberBeans.size() > 0){
				List<Issue> testCases = new ArrayList<Issue>();
				for(TestPlanMemberOutputBean memberBean : testPlanMemberBeans){
					Issue testCase = memberBean.getTestCase();
					if(testCase != null){
						testCases.add(testCase);
					}
				}
				testPlanManager.cloneTestPlanMembers(clonedIssue, testCases); 
			}
		}
	}
	
	private void cloneCycles(Issue issue, Issue clonedIssue){
		log.info("Cloning Cycles from original issue :"+issue+" to issue:"+clonedIssue);
		if(clonedIssue != null){
			testPlanManager.cloneCycles(issue, clonedIssue);
		}
	}
}
