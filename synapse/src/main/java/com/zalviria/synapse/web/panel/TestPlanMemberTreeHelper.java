/*
 * Builds the nodes and leaves of a test plan member tree from test suite data, using TreeBuilder
 * to create and attach them. createRoot makes the top node from a suite. createTrunk walks that
 * suite's direct members. createTree fills a given node with the members of a nested suite,
 * keeping only the test cases in the caller's members list and only the sub-suites whose
 * plan-transitive count is above zero. Both walks pass each member to createNode (sub-suite) or
 * createLeaf (test case) and attach the result to the parent. Keys key1 to key4 on each item carry
 * identifiers: a member id, a suite id or test case key, a cycle or project id, and the plan key.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.TreeBuilder;
import com.zalviria.synapse.core.tree.bean.Span;
import com.zalviria.synapse.core.tree.bean.TreeActionBean;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TestPlanMemberTreeHelper {

	private static final Logger log = Logger.getLogger(TestPlanMemberTreeHelper.class);

	/*
	 * Created ROOT for TestPlanMemberTree
	 */
	public static TreeNode createRoot(final String treeName, final String treeType, final String category,
			final TestSuiteOutputBean testSuiteBean, final String contextPath, final Integer nodeLevel,
			final SynapseConfig synapseConfig, final I18nHelper i18nHelper, final String mode, final String cycleId) {
		// Returns null when no suite bean is given, so callers must check before using the root.
		TreeNode treeRoot = null;
		if (testSuiteBean != null) {
			// The root always gets id "0" and key1 "0" instead of a member id; key2 holds the
			// suite's id and key3 the cycle id as passed, which may be null.
			treeRoot = TreeBuilder.createRoot(treeType, category, "0");
			treeRoot.setTreeName(treeName);
			treeRoot.setMode(mode);
			treeRoot.setNodeLevel(String.valueOf(nodeLevel));
			treeRoot.setName(testSuiteBean.getName());
			treeRoot.setKey1("0");
			treeRoot.setKey2(String.valueOf(testSuiteBean.getID()));
			treeRoot.setKey3(cycleId);
			treeRoot.setNameEditable(false);
			treeRoot.setDraggable(false);
		}
		return treeRoot;
	}
	
	/*
	 * Created simple root node for TestPlanMemberTree
	 */
	public static TreeNode createSimplNode(final String treeId,final String treeType, final String category,
			final TestSuiteMemberOutputBean testSuiteMemberBean, final String contextPath,
			final Integer nodeLevel, final SynapseConfig synapseConfig, final String cycleId) {
		// Returns null when the member bean is null; otherwise the member id becomes both the node
		// id and key1.
		TreeNode treeRoot = null;
		if (testSuiteMemberBean != null) {
			treeRoot = TreeBuilder.createRoot(treeType, category, String.valueOf(testSuiteMemberBean.getID()));
			treeRoot.setKey1(String.valueOf(testSuiteMemberBean.getID()));
			// Requires the member's test suite representation to be set, because its id fills
			// key2.
			treeRoot.setKey2(String.valueOf(testSuiteMemberBean.getTestSuiteRepresenation().getID()));
			treeRoot.setKey3(cycleId);
			treeRoot.setNodeLevel(String.valueOf(nodeLevel));
			treeRoot.setNameEditable(true);
		}
		return treeRoot;
	}

	/*
	 * Created normal node for TestPlanMemberTree
	 */
	public static TreeNode createNode(final String treeId, final String treeType, final String category,
			final TreeNode parentNode, final TestSuiteMemberOutputBean testSuiteMemberBean, final String contextPath,
			final Integer nodeLevel, final SynapseConfig synapseConfig, final I18nHelper i18nHelper,
			final String mode, final Integer membercount, final String cycleId) {
		TreeNode treeNode = null;
		if (testSuiteMemberBean != null) {
			// The node is labelled with the nested suite's name, so the member's test suite
			// representation must already be loaded; createTrunk and createTree set it just before
			// calling here.
			treeNode = TreeBuilder.createNode(treeId, treeType, category,
					String.valueOf(testSuiteMemberBean.getID()),
					testSuiteMemberBean.getTestSuiteRepresenation().getName(), parentNode);
			treeNode.setMode(mode);
			treeNode.setNodeLevel(String.valueOf(nodeLevel));
			final Integer testSuiteId = testSuiteMemberBean.getTestSuiteRepresenation().getID();
			treeNode.setKey1(String.valueOf(testSuiteMemberBean.getID()));
			treeNode.setKey2(String.valueOf(testSuiteId));
			// key3 stays unset for a blank cycle id instead of holding an empty or whitespace
			// string.
			if (StringUtils.isNotBlank(cycleId)) {
				treeNode.setKey3(cycleId);
			}
			// Only "select" mode adds a read-only count badge and makes the node selectable; any
			// other mode, including null, gives a node that is not selectable, not editable and
			// not draggable.
			if ("select".equals(mode)) {
				treeNode.setItemSelectable(true);
				treeNode.setDraggable(false);
				final Span childrenCountSpan = new Span();
				// Worked example: tree "t1" and member 42 give span id "count-42" and the onchange
				// handler refreshParent('t1', 42); the badge text is membercount as a string, so a
				// null count shows "null".
				childrenCountSpan.setId("count-" + String.valueOf(testSuiteMemberBean.getID()));
				childrenCountSpan.setName(String.valueOf(membercount));
				childrenCountSpan.setStyle("vertical-align:top;border: 0px;disabled:true;width: 25px;");
				childrenCountSpan.setTextBox(false);
				childrenCountSpan.setReadOnly(true);
				childrenCountSpan
						.setCssClass("member-counter ajs-dirty-warning-exempt aui-badge syn-aui-badge syn-tool-tip");
				childrenCountSpan.addAttribute("synToolTip",
						i18nHelper.getText("synapse.project.panel.ts.tool.tip.child.count"));
				childrenCountSpan.addEvent("onchange",
						"refreshParent('" + treeId + "', " + testSuiteMemberBean.getID() + ")");
				childrenCountSpan.addAttribute("autocomplete", "off");
				treeNode.addUpperRowItem("childrenCountSpan", childrenCountSpan);
				treeNode.setItemSelectable(true);
				treeNode.setDraggable(false);
			} else {
				treeNode.setNameEditable(false);
				treeNode.setDraggable(false);
				treeNode.setItemSelectable(false);
				treeNode.setDraggable(false);
			}
		}
		return treeNode;
	}

	/*
	 * Created leaf for TestPlanMemberTree
	 */
	public static TreeLeaf createLeaf(final String treeId, final String treeType, final String category,
			final TreeNode node, final TestSuiteMemberOutputBean testSuiteMemberBean, final String contextPath,
			final Integer nodeLevel, final SynapseConfig synapseConfig, final I18nHelper i18nHelper,
			final String mode) {
		
		// The configured test case issue type is resolved before the null check, so it runs on
		// every call and needs at least one id under "Test Case". Its icon is the fallback when
		// the test case issue is not found.
		final IssueConstant testCaseIssueConstant = ComponentAccessor.getConstantsManager()
				.getConstantObject(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(),
						synapseConfig.getIssueTypeIds("Test Case").get(0));
		
		TreeLeaf leaf = null;
		if (testSuiteMemberBean != null) {
			// The leaf id and key1 are the member id, the label is the test case summary, and key2
			// is the test case issue key.
			leaf = TreeBuilder.createLeaf(treeId, treeType, category, testSuiteMemberBean.getID().toString(),
					testSuiteMemberBean.getTestCase().getSummary(), node);
			leaf.setMode(mode);
			leaf.setNodeLevel(String.valueOf(nodeLevel));
			leaf.setKey1(String.valueOf(testSuiteMemberBean.getID()));
			leaf.setKey2(testSuiteMemberBean.getTestCase().getKey());
			
			final IssueManager issueManager = ComponentAccessor.getIssueManager();
			// The issue found by key supplies the project id and type name further down, while the
			// lookup by current key just below supplies the icon.
			final Issue issue = issueManager.getIssueObject(testSuiteMemberBean.getTestCase().getKey());
			leaf.setNameEditable(false);
			
			final TreeActionBean issueKeyLinkAction = new TreeActionBean();
			issueKeyLinkAction.setId(testSuiteMemberBean.getTestCase().getKey());
			issueKeyLinkAction.setHref(contextPath + "/browse/" + testSuiteMemberBean.getTestCase().getKey());
			issueKeyLinkAction.setName(testSuiteMemberBean.getTestCase().getKey());
			issueKeyLinkAction.setTitle("");
			String iconUrl = "";
			final Issue testCase = issueManager.getIssueByCurrentKey(testSuiteMemberBean.getTestCase().getKey());
			// Icon choice: the found issue's complete icon URL; otherwise the configured type's
			// icon URL, used as is for a blank contextPath and prefixed otherwise, e.g. "/ctx"
			// plus the icon path.
			if (testCase != null) {
				iconUrl = testCase.getIssueType().getCompleteIconUrl();
			} else if (StringUtils.isBlank(contextPath)) {
				iconUrl = testCaseIssueConstant.getIconUrl();
			} else {
				iconUrl = contextPath + testCaseIssueConstant.getIconUrl();
			}
			issueKeyLinkAction.setActionImage(iconUrl);
			
			// key3 and the link title are set only when the issue exists and its project id is not
			// null; otherwise the title stays "".
			if (issue != null) {
				final Long projectId = issue.getProjectObject().getId();
				if (projectId != null) {
					leaf.setKey3(String.valueOf(projectId));
					issueKeyLinkAction.setTitle(issue.getIssueType().getName());
				}
			}
			
			leaf.setPrefixAnchor(issueKeyLinkAction);
			// Leaves are never draggable, and only "select" mode makes them selectable.
			if ("select".equals(mode)) {
				leaf.setItemSelectable(true);
				leaf.setDraggable(false);
			} else {
				leaf.setItemSelectable(false);
				leaf.setDraggable(false);
			}
		}
		return leaf;

	}

	/*
	 * Created the child nodes and leaves of a test suite member for TestPlanMemberTree
	 */
	public static TreeNode createTree(final String treeId, final String treeType, final String category,
			final TreeNode parentNode, final TestSuiteMemberOutputBean testSuiteMemberOutputBean,
			final String contextPath, final Integer nodeLevel, final SynapseConfig synapseConfig,
			final I18nHelper i18nHelper, final String mode, final Issue testPlanIssue,
			final List<Long> members, final IssueManager issueManager, TestSuiteService testSuiteService,
			final TestRunService testRunService, final Integer testCycleId, final boolean isDraftCycle) {
		
		
		// Any InvalidDataException from the service calls below ends the walk early; the outer
		// catch logs it, and parentNode is returned with the children already added.
		TestSuiteOutputBean testSuiteOutputBean = null;
		try {
			testSuiteOutputBean = testSuiteService
					.getTestSuite(testSuiteMemberOutputBean.getTestSuiteRepresenation().getID());
			
			List<Long> cycleTestCaseIds = null;
			
			// Collects the test case id of each run in the cycle, and leaves whose test case is in
			// this list start selected. testCycleId must not be null, because intValue() is called
			// on it.
			List<TestRunOutputBean> cycleRuns = testRunService.getTestRunsOfCycle(Integer.valueOf(testCycleId.intValue()), 1, 0);
			cycleTestCaseIds = new ArrayList<Long>();
			for (TestRunOutputBean run : cycleRuns) {
				cycleTestCaseIds.add(run.getTestCaseId());
			}
			
			
			final List<TestSuiteMemberOutputBean> testSuiteMembers = testSuiteOutputBean.getTestSuiteMembers();
			testSuiteService.getTestSuiteMembersOfCycle(
					testSuiteMemberOutputBean.getTestSuiteRepresenation().getID(), testCycleId, ComponentAccessor
							.getJiraAuthenticationContext().getLoggedInUser());
			// Children are attached to parentNode with the same nodeLevel that was passed in;
			// nested suites are added as nodes without walking into them.
			for (final TestSuiteMemberOutputBean outputMemberBean : testSuiteMembers) {
				// The member type decides the item: the suite type value gives a node, and any
				// other type is treated as a test case whose getTestCase() must be set.
				if (outputMemberBean.getMemberType().equals(TestSuiteMemberTypeEnum.TESTSUITE.getValue())) {
					int membercount=0;
					try {
						outputMemberBean.setTestSuiteRepresenation(
								testSuiteService.getTestSuite(outputMemberBean.getMemberId().intValue()));
						// Without a plan issue, 0 is passed as the plan id to the transitive
						// count.
						Long testPlanId = testPlanIssue != null ? testPlanIssue.getId():0l;
						membercount = testSuiteService.getTestSuiteMembersCountOfPlanTransitive(
								outputMemberBean.getTestSuiteRepresenation().getID(), testPlanId);
						log.debug("membercount : " + membercount);
					} catch (InvalidDataException e) {
						log.debug("createTree member count : " + e.getMessage());
					}
					// A nested suite appears only when it has at least one transitive member in
					// the plan. A count lookup that throws leaves the count at 0, so that suite is
					// dropped.
					if (membercount > 0) {
						final TreeNode node = createNode(treeId, treeType, category, parentNode, outputMemberBean, contextPath,
								nodeLevel, synapseConfig, i18nHelper, mode, membercount, String.valueOf(testCycleId));
						if (testPlanIssue != null) {
							node.setKey4(testPlanIssue.getKey());
						}						
						TreeBuilder.addNode(parentNode, node);
					}
				} else {
					// members must be non-null here, and test cases not in it are skipped with no
					// leaf.
					if (isAMemberAlready(members, outputMemberBean.getTestCase().getId())) {
						final TreeLeaf leaf = createLeaf(treeId, treeType, category, parentNode, outputMemberBean, contextPath,
								nodeLevel, synapseConfig, i18nHelper, mode);
						if (testPlanIssue != null) {
							leaf.setKey4(testPlanIssue.getKey());
						}
						// A test case already run in the cycle starts selected; in a non-draft
						// cycle its selection is also disabled, so it cannot be changed.
						if (cycleTestCaseIds != null && isAMemberAlready(cycleTestCaseIds, outputMemberBean.getTestCase().getId())) {
							leaf.setItemSelected(true);
							if (!isDraftCycle) {
								leaf.setItemSelectEnabled(false);
							}							
						}
						TreeBuilder.addLeaf(parentNode, leaf);
					}
				}
			}
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
			
		return parentNode;
	}

	/*
	 * Created the nodes and leaves below the root for TestPlanMemberTree
	 */
	public static TreeNode createTrunk(final String treeId, final String treeType, final String category,
			final TreeNode rootNode, final TestSuiteOutputBean testSuiteBean, final String contextPath,
			final Integer nodeLevel, final SynapseConfig synapseConfig, final I18nHelper i18nHelper,
			final String mode, final String testPlanKey, final List<Long> members, final IssueManager issueManager, TestSuiteService testSuiteService, boolean isDraftCycle) {
		
		// A null suite returns rootNode unchanged.
		if (testSuiteBean != null) {
			final List<TestSuiteMemberOutputBean> tsMembers = testSuiteBean.getTestSuiteMembers();
			for (final TestSuiteMemberOutputBean outputMemberBean : tsMembers) {
				if (outputMemberBean.getMemberType().equals(TestSuiteMemberTypeEnum.TESTSUITE.getValue())) {
					// Unlike createTree, every direct sub-suite is added, even when a failed
					// lookup leaves its count at 0. The count here comes from getMemberCount, not
					// from the plan-transitive count.
					Integer membercount=0;
					try {
						outputMemberBean.setTestSuiteRepresenation(
								testSuiteService.getTestSuite(outputMemberBean.getMemberId().intValue()));
						membercount = testSuiteService.getMemberCount(outputMemberBean.getTestSuiteRepresenation().getID());
						log.debug("member count :create trunk " + membercount);
					} catch (InvalidDataException e) {
						log.debug("membercount exception: " + e.getMessage(), e);
						log.error(e.getMessage());
					}
					TreeNode node = createNode(treeId, treeType, category, rootNode, outputMemberBean, contextPath,
							nodeLevel, synapseConfig, i18nHelper, mode, membercount, String.valueOf(testSuiteBean.getProjectId()));
					if(StringUtils.isNotBlank(testPlanKey)) {
						node.setKey4(testPlanKey);
					}
					TreeBuilder.addNode(rootNode, node);
				} else {					
					TreeLeaf leaf = createLeaf(treeId, treeType, category, rootNode, outputMemberBean, contextPath, nodeLevel,
							synapseConfig, i18nHelper, mode);
					if(StringUtils.isNotBlank(testPlanKey)) {
						leaf.setKey4(testPlanKey);
					}
					// A null members list leaves every leaf unselected. A non-null list marks
					// matching test cases as selected and, outside a draft cycle, disables their
					// selection.
					if(members != null) {
						if (isAMemberAlready(members, outputMemberBean.getTestCase().getId())) {
							leaf.setItemSelected(true);
							if (!isDraftCycle) {
								leaf.setItemSelectEnabled(false);
							}	
						}
					}
					TreeBuilder.addLeaf(rootNode, leaf);
				}
			}
		}
		return rootNode;

	}

	/**
	 * Membership is checked with List.contains, which relies on Long.equals, and a null list
	 * throws NullPointerException.
	 */
	public static boolean isAMemberAlready(List<Long> members, Long checkIssueId) {
		return members.contains(checkIssueId);
	}
	
}
