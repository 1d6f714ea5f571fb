/*
 * Rebuilds the branch beneath a node of the test plan member tree when that node is expanded.
 * nodeExpanded reads the node's keys: key1 or key2 identify a suite member, key3 the test cycle
 * and key4 the test plan issue key. With a member, it nests that member under its parent suite and
 * builds the subtree with createTree. Otherwise it loads the suite from key2 and builds a trunk
 * with createTrunk. Both paths pass the plan's test case ids and the cycle's draft flag to the
 * helper, and the result is linked back to its parent node before it is returned.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.NonOperationalEventReceiver;
import com.zalviria.synapse.core.tree.TreeInvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TestPlanMemberTreeEventReceiver extends NonOperationalEventReceiver {

	
	private static final Logger log = Logger.getLogger(TestPlanMemberTreeEventReceiver.class);
	private final TestSuiteService testSuiteService;
	private final SynapseConfig synapseConfig;
	private final IssueManager issueManager;
	private final I18nHelper i18nHelper;
	private final TestPlanMemberService testPlanMemberService;
	private final TestRunService testRunService;
	private final TestCycleService testCycleService;

	public TestPlanMemberTreeEventReceiver(SynapseConfig synapseConfig,IssueManager issueManager,I18nHelper i18nHelper,TestSuiteService testSuiteService, TestPlanMemberService testPlanMemberService, TestRunService testRunService,TestCycleService testCycleService) {
		// These same two strings are repeated as the second and third arguments of every helper
		// call in nodeExpanded.
		super("grouped-leaves", "test-plan");
		this.synapseConfig = synapseConfig;
		this.issueManager = issueManager;
		this.i18nHelper = i18nHelper;
		this.testSuiteService = testSuiteService;
		this.testPlanMemberService = testPlanMemberService;
		this.testRunService = testRunService;
		this.testCycleService = testCycleService;
	}

	@Override
	public TreeNode nodeExpanded(TreeNode node) throws TreeInvalidDataException {
		log.debug("Test Plan member tree node expanded");
		try{
			TreeNode treeNode = null;
			TreeNode parentNode = null;
			TestSuiteMemberOutputBean asMember = null;
			// key1 is tried first as a member id, and a null result falls back to resolving key2
			// as a member representation. A non-numeric key throws NumberFormatException, which
			// the catch below turns into a null result.
			asMember = testSuiteService.getMember(Integer.parseInt(node.getKey1()));
			log.debug("Lite member : first"+asMember);
			if (asMember == null) {
				asMember = testSuiteService.getMemberRepresentation(Integer.parseInt(node.getKey2()));
				log.debug("Lite member : second"+asMember);
			}
			Issue testPlanIssue = issueManager.getIssueByCurrentKey(node.getKey4());
			// An unknown plan key ends the expansion with no node.
			if (testPlanIssue == null)
				return null;
			// Parsed once and reused as the cycle lookup id and, through String.valueOf, as the
			// cycle key passed to the helper nodes.
			Integer cycleId = Integer.valueOf(node.getKey3());
			if (asMember != null){
				// Builds a chain of nodes: the member's parent suite as the outer node, then the
				// member node carrying the transitive member count of its suite within this plan.
				TestSuiteMemberOutputBean parentToParentMember = testSuiteService.getMemberRepresentation(testSuiteService.getParentTestSuiteId(asMember.getID()));
				
								
				TreeNode parentToParentNode = TestPlanMemberTreeHelper.createSimplNode(node.getTreeName(),"grouped-leaves", "test-plan", parentToParentMember, getContextPath(),Integer.parseInt(node.getNodeLevel()), synapseConfig, String.valueOf(cycleId)); 
				
				// The count is scoped to the member's own suite and the current plan id, and it is
				// passed into createNode for the member node.
				int membercount = testSuiteService.getTestSuiteMembersCountOfPlanTransitive(asMember.getTestSuiteRepresenation().getID(),testPlanIssue.getId());
				parentNode = TestPlanMemberTreeHelper.createNode(node.getTreeName(),"grouped-leaves", "test-plan",parentToParentNode, asMember, getContextPath(),Integer.valueOf(node.getNodeLevel()), synapseConfig,i18nHelper,node.getMode(),membercount,node.getKey3()); 
				List<TestPlanMemberOutputBean> testPlanMemberBeans = null;
				String testPlanKey = node.getKey4();
				Issue testPlan = null;
				if (StringUtils.isNotBlank(testPlanKey)) {
					testPlan = issueManager.getIssueByCurrentKey(testPlanKey);
					if (testPlan != null){
						testPlanMemberBeans = TestPlanMemberViewHelper.getTestPlanMembers(testPlan, testPlanMemberService,issueManager, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
					}
				}
				// Only the test case ids of the plan members are kept. The list stays empty when
				// the plan key is blank or the plan is not found.
				List<Long> members = new ArrayList();

				if (testPlanMemberBeans != null){
					for (TestPlanMemberOutputBean planMember : testPlanMemberBeans) {
						members.add(planMember.getTcId());
					}
				}
				TestCycleOutputBean cycleBean = testCycleService.getCycle(cycleId);
				// Defaults to true when the cycle cannot be found. Otherwise only an exact "Draft"
				// status gives true; for example, "Active" gives false.
				boolean isDraft = true;
				if (cycleBean != null){
					isDraft = "Draft".equals(cycleBean.getStatus())? true : false;
				}
				// Children go one level deeper than the expanded node, so node level 2 yields
				// level 3.
				treeNode = TestPlanMemberTreeHelper.createTree(node.getTreeName(), "grouped-leaves", "test-plan",parentNode, asMember, getContextPath(),Integer.parseInt(node.getNodeLevel())+1, synapseConfig,i18nHelper, node.getMode(), testPlan, members, issueManager, testSuiteService, testRunService, cycleId,isDraft);
			}else{
				// No member matched, so key2 is read as a suite id and the branch is built from
				// the suite itself.
				TestSuiteOutputBean testSuiteBean = testSuiteService.getTestSuite(Integer.parseInt(node.getKey2()));
				List<TestPlanMemberOutputBean> testPlanMemberBeans = null;
				String testPlanKey = node.getKey4();
				if (StringUtils.isNotBlank(testPlanKey)) {
					Issue testPlan = issueManager.getIssueByCurrentKey(testPlanKey);
					if (testPlan != null){
						testPlanMemberBeans = TestPlanMemberViewHelper.getTestPlanMembers(testPlan, testPlanMemberService,issueManager, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
					}
				}
				parentNode = 	TestPlanMemberTreeHelper.createRoot(node.getTreeName(), "grouped-leaves", "test-plan",testSuiteBean, getContextPath(),Integer.parseInt(node.getNodeLevel()), synapseConfig, i18nHelper, node.getMode(),String.valueOf(cycleId));
				List<Long> members = new ArrayList();

				if (testPlanMemberBeans != null){
					for (TestPlanMemberOutputBean planMember : testPlanMemberBeans) {
						members.add(planMember.getTcId());
					}
				}
				TestCycleOutputBean cycleBean = testCycleService.getCycle(cycleId);
				boolean isDraft = true;
				if (cycleBean != null){
					isDraft = "Draft".equals(cycleBean.getStatus())? true : false;
				}
				// Unlike createTree, the trunk receives the plan key string rather than the issue,
				// and it gets no cycle id or run service.
				treeNode = TestPlanMemberTreeHelper.createTrunk(node.getTreeName(), "grouped-leaves", "test-plan", parentNode, testSuiteBean, getContextPath(), Integer.parseInt(node.getNodeLevel())+1, synapseConfig, i18nHelper, node.getMode(), testPlanKey, members, issueManager,testSuiteService,isDraft);
			}
			// Set after either branch so that the returned subtree points at the node built above
			// it.
			treeNode.setParent(parentNode);
			return treeNode;
		}catch(NumberFormatException nfe){
			log.debug(nfe.getMessage(),nfe);
			log.error(nfe.getMessage());
		}catch(InvalidDataException ide){
			log.debug(ide.getMessage(),ide);
			log.error(ide.getMessage());
			// Data errors from the services are rethrown as the tree's own exception type, keeping
			// the same message.
			throw new TreeInvalidDataException(ide.getMessage());
		}
		return null;
	}
}
