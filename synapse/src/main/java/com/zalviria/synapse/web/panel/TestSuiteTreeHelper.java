/*
 * Builds the tree model behind a test suite panel: a root node for a suite, child nodes for nested
 * suites and leaves for test case members, each given keys, CSS classes, a member-count badge and
 * action links chosen by a mode string ("edit", "select", "expand" or anything else). createRoot
 * makes the top node, createTrunk fills a node with a suite's direct members, and createTree fills
 * a node with the members of the suite a membership row points to; both delegate to createNode and
 * createLeaf. Suite data and member counts come from TestSuiteService, and its
 * InvalidDataException failures are logged rather than rethrown. When test plan members are passed
 * in, leaves whose test case is already in the plan are marked selected.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraUrlCodec;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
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
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Stateless helper: every method is static and the only field is the logger, so calls from
 * different panels share nothing but that logger.
 */
public class TestSuiteTreeHelper {
	private static final Logger log = Logger
			.getLogger(TestSuiteTreeHelper.class);
	
	/**
	 * Returns null when testSuiteBean is null, otherwise a root node keyed as key1 "0" (the root
	 * has no membership row), key2 the suite ID and key3 the suite's project ID. In "edit" mode
	 * the root also gets add, link, add-suite, export and, when the user may create issues, import
	 * actions.
	 */
	public static TreeNode createRoot(String treeId, String treeType, String category,
			TestSuiteOutputBean testSuiteBean, String contextPath, Integer nodeLevel, SynapseConfig synapseConfig, I18nHelper i18nHelper, String mode,TestSuiteService testSuiteService) {
		// The project is looked up here only so the import link below can carry its key.
		Project project = testSuiteBean != null ? ComponentAccessor.getProjectManager().getProjectObj(testSuiteBean.getProjectId()) : null;
		TreeNode treeRoot = null;
		if (testSuiteBean != null) {
			treeRoot = TreeBuilder.createRoot(treeType, category, "0");
			treeRoot.setTreeName(treeId);
			treeRoot.setMode(mode);
			treeRoot.setNodeLevel(String.valueOf(nodeLevel));
			Integer testSuiteId = testSuiteBean.getID();
			treeRoot.setName(testSuiteBean.getName());
			treeRoot.setKey1("0");
			treeRoot.setKey2(String.valueOf(testSuiteBean.getID()));
			treeRoot.setKey3(String.valueOf(testSuiteBean.getProjectId()));
			// In edit mode the root gets only the droppable class, so items can be dropped onto it
			// but, unlike nested nodes, it cannot itself be dragged.
			if ("edit".equals(mode)){
				treeRoot.setNameEditable(true);
				treeRoot.setCssClass("syn-node-droppable");
			}else{
				treeRoot.setNameEditable(false);
			}
			// The count badge is left out in "expand" mode and built for every other mode.
			if (!"expand".equals(mode)){
				Span childrenCountSpan = new Span();
				childrenCountSpan.setId("count-0");
				String count = "0";
				// The count is read from the service only when the bean has a test case member
				// list; otherwise, or when the service throws, the badge shows "0".
				if (testSuiteBean.getTestCaseMembers() != null){
					try {
                        count = String.valueOf(testSuiteService.getMemberCount(testSuiteBean.getID()));
                    } catch (InvalidDataException e) {
                        // The stack trace goes to debug and only the message to error, so error
                        // logs stay short.
                        log.debug(e.getMessage(), e);
                        log.error(e.getMessage());
                    }
				}
				childrenCountSpan.setName(count);
				childrenCountSpan.setStyle("border: 0px;disabled:true;width: 25px;display:inline;");
				if ("edit".equals(mode)){
					// The badge becomes a read-only text box in edit mode and a plain element
					// otherwise.
					childrenCountSpan.setTextBox(true);
				}else{
					childrenCountSpan.setTextBox(false);
				}
				childrenCountSpan.setReadOnly(true);
				childrenCountSpan.setCssClass("member-counter ajs-dirty-warning-exempt aui-badge syn-aui-badge syn-tool-tip");
				childrenCountSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.project.panel.ts.tool.tip.child.count"));
				treeRoot.addUpperRowItem("childrenCountSpan", childrenCountSpan);
			}
			if ("edit".equals(mode)) {
			    TreeActionBean addTestCaseAnchor = new TreeActionBean();
			    addTestCaseAnchor.setId("add-tc-"+String.valueOf(testSuiteId));
		        addTestCaseAnchor.setIcon(true);
		        addTestCaseAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-add");
		        addTestCaseAnchor.setHref("javascript:void(0)");
		        addTestCaseAnchor.setName(i18nHelper.getText("synapse.common.label.add"));
		        addTestCaseAnchor.setTitle(i18nHelper.getText("synapse.test.suite.tree.tc.title"));
		        addTestCaseAnchor.setActionClass("aui aui-style create-issue");
		        // The suite ID is embedded as a literal argument, e.g. suite 42 gives
		        // "setClickedTestSuiteValue(42)".
		        addTestCaseAnchor.setOnClick("setClickedTestSuiteValue("+String.valueOf(testSuiteId)+")");
		        treeRoot.addAction("addTC", addTestCaseAnchor);

				TreeActionBean linkTestCaseAnchor = new TreeActionBean();
        		linkTestCaseAnchor.setId("link-tc-"+String.valueOf(testSuiteId));
				linkTestCaseAnchor.setIcon(true);
				linkTestCaseAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-link");
				String linkIssueType = getLinkIssueType(synapseConfig);
				String linkIssueName = i18nHelper.getText("synapse.web.panel.label.tpm.name");
				// The picker receives the suite ID in the issueKey parameter and the localized
				// test case type name as linkIssueType; e.g. context path "/jira" and suite 42
				// give
				// "/jira/secure/ShowIssuePicker.jspa?issueKey=42&serviceName=&linkIssueType=..."
				// followed by the name and callback parameters.
				linkTestCaseAnchor.setHref(contextPath
						+ "/secure/ShowIssuePicker.jspa?issueKey=" + testSuiteId + "&serviceName=&linkIssueType=" + linkIssueType
						+ "&linkIssueName=" + linkIssueName + "&callback=collectIds");
				linkTestCaseAnchor.setName(i18nHelper.getText("synapse.common.label.link"));
				linkTestCaseAnchor.setTitle(i18nHelper.getText("synapse.test.suite.tree.tc.link"));
				linkTestCaseAnchor.setActionClass("syn-issue-picker-trigger");
				linkTestCaseAnchor.setOnClick("");
				treeRoot.addAction("linkTC", linkTestCaseAnchor);

				TreeActionBean addTestSuiteAnchor = new TreeActionBean();
				addTestSuiteAnchor.setId("add-ts-"+String.valueOf(testSuiteId));
				addTestSuiteAnchor.setIcon(true);
				addTestSuiteAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-devtools-repository");
				addTestSuiteAnchor.setHref("javascript:void(0)");
				addTestSuiteAnchor.setName(i18nHelper.getText("synapse.common.label.add"));
				addTestSuiteAnchor.setTitle(i18nHelper.getText("synapse.test.suite.tooltip.add.ts"));
				addTestSuiteAnchor.setActionClass("");
				// The root uses addEmptyNodeAtLast with the root's id as assigned by TreeBuilder,
				// while nested nodes call addEmptyNodeRow.
				addTestSuiteAnchor.setOnClick("addEmptyNodeAtLast('" + treeId + "', '" + String.valueOf(treeRoot.getId()) + "')");
				treeRoot.addAction("addTS", addTestSuiteAnchor);
				
				// The import action is shown only when the logged-in user holds the create-issues
				// permission in the suite's project.
				if(hasPermissionForImportExport(testSuiteBean.getProjectId())){
    				TreeActionBean importTestSuiteAnchor = new TreeActionBean();
    				importTestSuiteAnchor.setId("import-ts-"+String.valueOf(testSuiteId));
    				importTestSuiteAnchor.setIcon(true);
    				importTestSuiteAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-devtools-clone");
    				// Unlike the nested-node import link, this one also carries the selectedItem
    				// page key and the project key looked up at the top of the method.
    				importTestSuiteAnchor.setHref(contextPath + "/secure/CsvShowTestCaseImport.jspa?importProject="
    						+ testSuiteBean.getProjectId() + "&source=testsuite&testSuiteId="+testSuiteId + "&selectedItem=com.zalviria.jira.plugin.synapse:test-suite-project-edit-page-tree"+"&projectKey="+project.getKey());
                    importTestSuiteAnchor.setName(i18nHelper.getText("synapse.common.label.import"));
    				importTestSuiteAnchor.setTitle(i18nHelper.getText("synapse.common.label.import"));
    				importTestSuiteAnchor.setActionClass("aui aui-style");
    				importTestSuiteAnchor.setOnClick("");
    				treeRoot.addAction("importTS", importTestSuiteAnchor);
				}
				TreeActionBean exportTestSuiteAnchor = new TreeActionBean();
				exportTestSuiteAnchor.setId("export-ts-"+String.valueOf(testSuiteId));
				exportTestSuiteAnchor.setIcon(true);
				exportTestSuiteAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-export");
				exportTestSuiteAnchor.setHref(contextPath + "/ExportTestSuite.jspa?testSuiteId=" + testSuiteId + "&projectId="
						+ testSuiteBean.getProjectId());
				exportTestSuiteAnchor.setName(i18nHelper.getText("synapse.common.label.export"));
				exportTestSuiteAnchor.setTitle(i18nHelper.getText("synapse.common.label.export"));
				exportTestSuiteAnchor.setActionClass("aui aui-style");
				exportTestSuiteAnchor.setOnClick("");
				treeRoot.addAction("exportTS", exportTestSuiteAnchor);
				
			}else if ("select".equals(mode)){
				treeRoot.setDraggable(false);
			}else{
				treeRoot.setDraggable(false);
			}
		}
		return treeRoot;
	}

	/**
	 * Builds a bare node for one membership row with no mode, badge or actions: key1 is the
	 * membership ID, key2 the nested suite ID and key3 its project ID, all read from the member's
	 * suite representation, which must therefore be set. Returns null for a null member.
	 */
	public static TreeNode createSimplNode(String treeId, String treeType, String category,
			TestSuiteMemberOutputBean testSuiteMemberBean, String contextPath, Integer nodeLevel, SynapseConfig synapseConfig) {
		TreeNode treeRoot = null;
		if (testSuiteMemberBean != null) {
			treeRoot = TreeBuilder.createRoot(treeType, category, String.valueOf(testSuiteMemberBean.getID()));
			treeRoot.setKey1(String.valueOf(testSuiteMemberBean.getID()));
			treeRoot.setKey2(String.valueOf(testSuiteMemberBean.getTestSuiteRepresenation().getID()));
			treeRoot.setKey3(String.valueOf(testSuiteMemberBean.getTestSuiteRepresenation().getProjectId()));
			treeRoot.setNodeLevel(String.valueOf(nodeLevel));
			treeRoot.setNameEditable(true);
		}
		return treeRoot;
	}

	/**
	 * Appends every direct member of testSuiteBean to rootNode and returns that same rootNode;
	 * suite-type members become nodes built by createNode and every other member becomes a leaf
	 * built by createLeaf. The member list must not be null, and nothing is added when the bean is
	 * null.
	 */
	public static TreeNode createTrunk(String treeId, String treeType, String category, TreeNode rootNode,
			TestSuiteOutputBean testSuiteBean, String contextPath, Integer nodeLevel, SynapseConfig synapseConfig, I18nHelper i18nHelper, String mode, String testPlanKey, List<TestPlanMemberOutputBean> tpMembers, IssueManager issueManager, TestSuiteService testSuiteService) {
		if (testSuiteBean != null) {
			List<TestSuiteMemberOutputBean> tsMembers = testSuiteBean.getTestSuiteMembers();
			for (TestSuiteMemberOutputBean outputMemberBean : tsMembers) {
				// Only an exact match with the TESTSUITE value makes a node; any other member type
				// is treated as a test case leaf.
				if (outputMemberBean.getMemberType().equals(
						TestSuiteMemberTypeEnum.TESTSUITE.getValue())) {
				    // Stays 0 when the service throws, so the badge then shows 0.
				    Integer membercount =0;
				    try {
                        // The nested suite is loaded and stored on the member before createNode,
                        // which reads the suite's name and ID from it; a later createTree call for
                        // this member also reads that ID.
                        outputMemberBean
                        .setTestSuiteRepresenation(testSuiteService.getTestSuite(outputMemberBean
                                .getMemberId().intValue()));
                        membercount = testSuiteService.getMemberCount(outputMemberBean
                                .getTestSuiteRepresenation().getID());
                        log.debug("member count :create trunk "+ membercount);
                    } catch (InvalidDataException e) {
                        log.debug("membercount exception: " +e.getMessage(), e);
                        log.error(e.getMessage());
                    }
					// Nested nodes get the outer suite's project ID as a string; createNode parses
					// it back to a Long for the permission check in edit mode.
					TreeNode node = createNode(treeId, treeType, category, rootNode, outputMemberBean, contextPath, nodeLevel, synapseConfig, i18nHelper, mode,membercount,String.valueOf(testSuiteBean.getProjectId()));
					// key4 carries the test plan key onto each child only when one was given.
					if (StringUtils.isNotBlank(testPlanKey)) {
						node.setKey4(testPlanKey);
					}
					TreeBuilder.addNode(rootNode, node);
				} else {
					TreeLeaf leaf = createLeaf(treeId, treeType, category, rootNode, outputMemberBean, contextPath, nodeLevel, synapseConfig, i18nHelper, mode);
					if (StringUtils.isNotBlank(testPlanKey)) {
						leaf.setKey4(testPlanKey);
					}
					// Marks the leaf selected when its test case issue key already appears among
					// the test plan members.
					if (tpMembers != null && isAMemberAlready(tpMembers, outputMemberBean.getTestCase())) {
						leaf.setItemSelected(true);
					}
					TreeBuilder.addLeaf(rootNode, leaf);
				}
			}
		}
		return rootNode;
	}
	
	/**
	 * Linear scan comparing issue keys; a null list or null member gives false, and so does an
	 * empty list. Each test plan member must have a non-null test case. Checking m leaves against
	 * n plan members costs m·n key comparisons.
	 */
	public static boolean isAMemberAlready(List<TestPlanMemberOutputBean> testPlanMemberBeans, Issue member) {
		if(testPlanMemberBeans == null || member == null) {
			return false;
		}
		for (TestPlanMemberOutputBean testPlanMemberBean: testPlanMemberBeans) {
			if (member.getKey().equals(testPlanMemberBean.getTestCase().getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reloads the suite that the given membership row points to and appends that suite's members
	 * to parentNode, using the same node-or-leaf split as createTrunk. If the reload throws,
	 * parentNode is returned unchanged.
	 */
	public static TreeNode createTree(String treeId, String treeType, String category, TreeNode parentNode, TestSuiteMemberOutputBean testSuiteMemberOutputBean, String contextPath, Integer nodeLevel, SynapseConfig synapseConfig, I18nHelper i18nHelper,
			String mode, String testPlanKey, List<TestPlanMemberOutputBean> tpMembers, IssueManager issueManager, TestSuiteService testSuiteService) {
	    TestSuiteOutputBean testSuiteOutputBean = null;
	    try {
            // Needs the member's suite representation to have been set already, as createTrunk and
            // this method do for suite-type members.
            testSuiteOutputBean =testSuiteService.getTestSuite(testSuiteMemberOutputBean.getTestSuiteRepresenation().getID());
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return parentNode;
        }
		List<TestSuiteMemberOutputBean> testSuiteMembers = testSuiteOutputBean.getTestSuiteMembers();
		for (TestSuiteMemberOutputBean outputMemberBean : testSuiteMembers) {
			if (outputMemberBean.getMemberType().equals(TestSuiteMemberTypeEnum.TESTSUITE.getValue())) {
			    // Here a failed lookup is only logged at debug level, and the badge falls back to
			    // 0.
			    int membercount = 0;
			    try {
                    outputMemberBean.setTestSuiteRepresenation(testSuiteService.getTestSuite(outputMemberBean
                            .getMemberId().intValue()));
                    membercount = testSuiteService.getMemberCount(outputMemberBean.getTestSuiteRepresenation().getID());
                    log.debug("membercount : "+membercount);
                } catch (InvalidDataException e) {
                    log.debug("createTree member count : " +e.getMessage());
                }
				// nodeLevel is passed on unchanged, so the caller chooses the level of the
				// children it asks for.
				TreeNode node = createNode(treeId, treeType, category, parentNode, outputMemberBean, contextPath, nodeLevel, synapseConfig, i18nHelper, mode, membercount,String.valueOf(testSuiteOutputBean.getProjectId()));
				if (StringUtils.isNotBlank(testPlanKey)) {
					node.setKey4(testPlanKey);
				}
				TreeBuilder.addNode(parentNode, node);

			} else {
				TreeLeaf leaf = createLeaf(treeId, treeType, category, parentNode, outputMemberBean, contextPath, nodeLevel, synapseConfig, i18nHelper, mode);
				
				if (StringUtils.isNotBlank(testPlanKey)) {
					leaf.setKey4(testPlanKey);
				}
				if (StringUtils.isNotBlank(testPlanKey)) {
					leaf.setKey4(testPlanKey);
				}
				// Same plan-membership check as in createTrunk: a leaf is pre-selected when its
				// issue key is already in the test plan.
				if (tpMembers != null && isAMemberAlready(tpMembers, outputMemberBean.getTestCase())) {
					leaf.setItemSelected(true);
				}
				TreeBuilder.addLeaf(parentNode, leaf);
			}
		}
		return parentNode;
	}

	/**
	 * Builds the node for one nested suite membership. The node id and key1 are the membership row
	 * ID, key2 the nested suite ID and key3 the given project ID when it is not null. In edit mode
	 * projectId must be a numeric string because it is parsed for the permission check.
	 */
	public static TreeNode createNode(String treeId, String treeType, String category, TreeNode parentNode, TestSuiteMemberOutputBean testSuiteMemberBean, String contextPath, Integer nodeLevel, SynapseConfig synapseConfig, I18nHelper i18nHelper, String mode, Integer membercount,String projectId) {
	    
		TreeNode treeNode = null;
		if (testSuiteMemberBean != null) {
			// The display name comes from the member's suite representation, so that must be set
			// before this call.
			treeNode = TreeBuilder.createNode(treeId, treeType, category, String
					.valueOf(testSuiteMemberBean.getID()),
					testSuiteMemberBean.getTestSuiteRepresenation().getName(), parentNode);
			treeNode.setMode(mode);
			treeNode.setNodeLevel(String.valueOf(nodeLevel));
			Integer testSuiteId = testSuiteMemberBean.getTestSuiteRepresenation().getID();
			treeNode.setKey1(String.valueOf(testSuiteMemberBean.getID()));
			treeNode.setKey2(String.valueOf(testSuiteId));
			if (projectId != null){
			    treeNode.setKey3(projectId);
			}
			// Edit mode makes the node both draggable and droppable; "select" makes it selectable
			// and fixed; any other mode makes it read-only and fixed.
			if ("edit".equals(mode)){
				treeNode.setNameEditable(true);
				treeNode.setCssClass("syn-node-draggable syn-node-droppable");
			}else  if ("select".equals(mode)){
				treeNode.setItemSelectable(true);
				treeNode.setDraggable(false);
			}else{
				treeNode.setNameEditable(false);
				treeNode.setDraggable(false);
			}
			if (!"expand".equals(mode)){
				Span childrenCountSpan = new Span();
				// The badge id and the refresh call use the membership ID, e.g. membership 17
				// gives id "count-17" and onchange "refreshParent('<treeId>', 17)".
				childrenCountSpan.setId("count-"+String.valueOf(testSuiteMemberBean.getID()));
				childrenCountSpan.setName(String.valueOf(membercount));
				childrenCountSpan.setStyle("vertical-align:top;border: 0px;disabled:true;width: 25px;display:inline;");
				if ("edit".equals(mode)){
					childrenCountSpan.setTextBox(true);
				}else{
					childrenCountSpan.setTextBox(false);
				}
				childrenCountSpan.setReadOnly(true);
				childrenCountSpan.setCssClass("member-counter ajs-dirty-warning-exempt aui-badge syn-aui-badge syn-tool-tip");
				childrenCountSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.project.panel.ts.tool.tip.child.count"));
				childrenCountSpan.addEvent("onchange", "refreshParent('" + treeId + "', " + testSuiteMemberBean.getID() + ")");
				childrenCountSpan.addAttribute("autocomplete", "off");
				treeNode.addUpperRowItem("childrenCountSpan", childrenCountSpan);
			}
			// Beyond the root's actions, nested nodes in edit mode also get move/copy and delete.
			if ("edit".equals(mode)) {

				TreeActionBean addTestCaseAnchor = new TreeActionBean();
                // Action ids and links use the nested suite ID, whereas the badge and delete link
                // use the membership ID.
                addTestCaseAnchor.setId("add-tc-" + String.valueOf(testSuiteId));
				addTestCaseAnchor.setIcon(true);
				addTestCaseAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-add");
                addTestCaseAnchor.setHref("javascript:void(0)");
				addTestCaseAnchor.setName(i18nHelper.getText("synapse.common.label.add"));
				addTestCaseAnchor.setTitle(i18nHelper.getText("synapse.test.suite.tree.tc.title"));
				addTestCaseAnchor.setActionClass("aui aui-style create-issue");
				addTestCaseAnchor.setOnClick("setClickedTestSuiteValue(" + String.valueOf(testSuiteId) +")");
				treeNode.addAction("addTC", addTestCaseAnchor);

				TreeActionBean linkTestCaseAnchor = new TreeActionBean();
				linkTestCaseAnchor.setId("link-tc-"+String.valueOf(testSuiteId));
				linkTestCaseAnchor.setIcon(true);
				linkTestCaseAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-link");
				String linkIssueType = getLinkIssueType(synapseConfig);
				String linkIssueName = i18nHelper.getText("synapse.web.panel.label.tpm.name");
				linkTestCaseAnchor.setHref(contextPath
						+ "/secure/ShowIssuePicker.jspa?issueKey=" + testSuiteId + "&serviceName=&linkIssueType=" + linkIssueType
						+ "&linkIssueName=" + linkIssueName + "&callback=collectIds");
				linkTestCaseAnchor.setName(i18nHelper.getText("synapse.common.label.link"));
				linkTestCaseAnchor.setTitle(i18nHelper.getText("synapse.test.suite.tree.tc.link"));
				linkTestCaseAnchor.setActionClass("syn-issue-picker-trigger");
				linkTestCaseAnchor.setOnClick("");
				treeNode.addAction("linkTC", linkTestCaseAnchor);

				TreeActionBean addTestSuiteAnchor = new TreeActionBean();
				addTestSuiteAnchor.setId("add-ts-"+String.valueOf(testSuiteId));
				addTestSuiteAnchor.setIcon(true);
				addTestSuiteAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-devtools-repository");
				addTestSuiteAnchor.setHref("javascript:void(0)");
				addTestSuiteAnchor.setName(i18nHelper.getText("synapse.common.label.add"));
				addTestSuiteAnchor.setTitle(i18nHelper.getText("synapse.test.suite.tooltip.add.ts"));
				addTestSuiteAnchor.setActionClass("");
				addTestSuiteAnchor
				.setOnClick("addEmptyNodeRow('" + treeId + "', '" + String.valueOf(treeNode.getId()) + "')");
				treeNode.addAction("addTS", addTestSuiteAnchor);
				
				// Long.valueOf throws NumberFormatException when projectId is null or not numeric.
				if(hasPermissionForImportExport(Long.valueOf(projectId))){
                    TreeActionBean importTestSuiteAnchor = new TreeActionBean();
                    importTestSuiteAnchor.setId("import-ts-" + String.valueOf(testSuiteId));
                    importTestSuiteAnchor.setIcon(true);
                    importTestSuiteAnchor
                            .setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-devtools-clone");
                    // Unlike the root's import link, this one has no selectedItem or projectKey
                    // parameters.
                    importTestSuiteAnchor.setHref(contextPath
                            + "/secure/CsvShowTestCaseImport.jspa?importProject=" + projectId
                            + "&source=testsuite&testSuiteId=" + testSuiteId);
                    importTestSuiteAnchor.setName(i18nHelper.getText("synapse.common.label.import"));
                    importTestSuiteAnchor.setTitle(i18nHelper.getText("synapse.common.label.import"));
                    importTestSuiteAnchor.setActionClass("aui aui-style");
                    importTestSuiteAnchor.setOnClick("");
                    treeNode.addAction("importTS", importTestSuiteAnchor);
                }

				TreeActionBean exportTestSuiteAnchor = new TreeActionBean();
				exportTestSuiteAnchor.setId("export-ts-"+String.valueOf(testSuiteId));
				exportTestSuiteAnchor.setIcon(true);
				exportTestSuiteAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-export");
				exportTestSuiteAnchor.setHref(contextPath + "/ExportTestSuite.jspa?testSuiteId=" + testSuiteId + "&projectId="
						+ projectId);
				exportTestSuiteAnchor.setName(i18nHelper.getText("synapse.common.label.export"));
				exportTestSuiteAnchor.setTitle(i18nHelper.getText("synapse.common.label.export"));
				exportTestSuiteAnchor.setActionClass("aui aui-style");
				exportTestSuiteAnchor.setOnClick("");
				treeNode.addAction("exportTS", exportTestSuiteAnchor);
				
				TreeActionBean moveCopyTestSuiteAnchor = new TreeActionBean();
				moveCopyTestSuiteAnchor.setId("move-copy-ts-"+String.valueOf(testSuiteId));
				moveCopyTestSuiteAnchor.setIcon(true);
				moveCopyTestSuiteAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-table-copy-row");
				// Opens the move/copy dialog for this nested suite with the page name and treeId,
				// so the dialog can refer back to this tree.
				moveCopyTestSuiteAnchor.setHref(contextPath + "/secure/ShowLinkTestSuiteInPanel.jspa?sourceTestSuiteId="
		                + String.valueOf(testSuiteId)+ "&projectId="+String.valueOf(projectId)+"&sourcePage=TEST_SUITE_TREE_PAGE&treeId="+treeId );
				moveCopyTestSuiteAnchor.setName(i18nHelper.getText("synapse.test.suite.tree.move.copy"));
				moveCopyTestSuiteAnchor.setTitle(i18nHelper.getText("synapse.test.suite.tree.move.copy"));
				moveCopyTestSuiteAnchor.setActionClass("syn-inline-dialog-trigger");
				moveCopyTestSuiteAnchor.setOnClick("");
				treeNode.addAction("moveCopyTS", moveCopyTestSuiteAnchor);
				
				TreeActionBean deleteTestSuiteAnchor = new TreeActionBean();
				deleteTestSuiteAnchor.setId("delete-ts-"+String.valueOf(testSuiteId));
				deleteTestSuiteAnchor.setIcon(true);
				deleteTestSuiteAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-delete");
				// The dialog calls deleteNode with level2 "node-<membershipId>", e.g. membership
				// 17 gives "node-17"; the confirmation text names the suite and is URL-encoded.
				deleteTestSuiteAnchor.setHref(contextPath + "/secure/ShowDelete.jspa?callBackFunction=deleteNode&level1="+ treeId + "&level2=node-"
				        + String.valueOf(testSuiteMemberBean.getID()) + "&confirmMessage=" + JiraUrlCodec.encode(i18nHelper.getText("synapse.test.suite.tree.tc.del.msg",
                        testSuiteMemberBean.getTestSuiteRepresenation().getName())));
				deleteTestSuiteAnchor.setName(i18nHelper.getText("synapse.common.label.remove"));
				deleteTestSuiteAnchor.setTitle(i18nHelper.getText("synapse.test.suite.tooltip.del.ts"));
				deleteTestSuiteAnchor.setActionClass("syn-inline-common-delete-dialog-trigger");
				deleteTestSuiteAnchor.setOnClick("");
				treeNode.addAction("deleteTS", deleteTestSuiteAnchor);
			}else  if ("select".equals(mode)){
				treeNode.setItemSelectable(true);
				treeNode.setDraggable(false);
			}else{
				treeNode.setItemSelectable(false);
				treeNode.setDraggable(false);
			}
		}
		return treeNode;
	}

	/**
	 * Builds the leaf for one test case membership: id and key1 are the membership ID, the display
	 * name is the issue summary, key2 is the issue key and key3 the issue's project ID when the
	 * issue resolves. Every leaf gets a prefix link to the issue page with its type icon; edit
	 * mode adds clone and remove actions.
	 */
	public static TreeLeaf createLeaf(String treeId, String treeType, String category, TreeNode node, TestSuiteMemberOutputBean testSuiteMemberBean, String contextPath, Integer nodeLevel, SynapseConfig synapseConfig, I18nHelper i18nHelper, String mode) {
		// Resolved before the null check; the configuration must list at least one Test Case issue
		// type ID or get(0) throws.
		IssueConstant testCaseIssueConstant = ComponentAccessor.getConstantsManager()
				.getConstantObject(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), synapseConfig.getIssueTypeIds("Test Case").get(0));
		TreeLeaf leaf = null;
		if (testSuiteMemberBean != null) {
			leaf = TreeBuilder.createLeaf(treeId, treeType, category, testSuiteMemberBean.getID().toString(), testSuiteMemberBean.getTestCase().getSummary(), node);
			leaf.setMode(mode);
			leaf.setNodeLevel(String.valueOf(nodeLevel));
			leaf.setKey1(String.valueOf(testSuiteMemberBean.getID()));
			leaf.setKey2(testSuiteMemberBean.getTestCase().getKey());
			IssueManager issueManager = ComponentAccessor.getIssueManager();
			// This issue supplies the project ID and the link title further down.
			Issue issue = issueManager.getIssueObject(testSuiteMemberBean.getTestCase().getKey());
			if ("edit".equals(mode)){
				leaf.setNameEditable(true);
				leaf.setCssClass("syn-leaf-draggable syn-leaf-droppable");
			}else{
				leaf.setNameEditable(false);
			}
			TreeActionBean issueKeyLinkAction = new TreeActionBean();
			issueKeyLinkAction.setId(testSuiteMemberBean.getTestCase().getKey());
			issueKeyLinkAction.setHref(contextPath + "/browse/"+testSuiteMemberBean.getTestCase().getKey());
			issueKeyLinkAction.setName(testSuiteMemberBean.getTestCase().getKey());
			issueKeyLinkAction.setTitle("");
			String iconUrl = "";
            // The icon comes from the issue's own type when the key resolves; otherwise the
            // configured test case type icon is used, prefixed with the context path unless it is
            // blank, e.g. "/jira" plus "/icon.png" gives "/jira/icon.png".
            Issue testCase = issueManager.getIssueByCurrentKey(testSuiteMemberBean.getTestCase().getKey()); 
            if (testCase!=  null){
            	iconUrl = testCase.getIssueType().getCompleteIconUrl();
            }else{
            	if (StringUtils.isBlank(contextPath)) {
                    iconUrl = testCaseIssueConstant.getIconUrl();
                } else {
                    iconUrl = contextPath + testCaseIssueConstant.getIconUrl();
                }
            }
            issueKeyLinkAction.setActionImage(iconUrl);

			// If the issue is not found, key3 stays unset and the link title stays empty.
			if (issue != null) {
				Long projectId = issue.getProjectObject().getId();
				if (projectId != null) {
					leaf.setKey3(String.valueOf(projectId));
					issueKeyLinkAction.setTitle(issue.getIssueType().getName());
				}
			}
			leaf.setPrefixAnchor(issueKeyLinkAction);
			
			if ("edit".equals(mode)) {
				TreeActionBean cloneAction = new TreeActionBean();
				cloneAction.setId(testSuiteMemberBean.getTestCase().getKey());
	            StringBuffer cloneUrl = new StringBuffer();
	            // The referrer "leaf-<membershipId>" and treeId let the clone dialog point back to
	            // this leaf in this tree.
	            cloneUrl.append(contextPath).append("/ShowTestCaseClone.jspa?origin=tree&currentIssueKey="+testSuiteMemberBean.getTestCase().getKey()+"&referrer="+"leaf-"+ testSuiteMemberBean.getID()
	            +"&treeId="+treeId);
				cloneAction.setHref(cloneUrl.toString());
				cloneAction.setName(testSuiteMemberBean.getTestCase()
						.getKey());
				cloneAction.setTitle(i18nHelper.getText("synapse.test.suite.bulk.clone.title"));
				cloneAction.setActionClass("syn-inline-dialog-trigger");
				cloneAction.setIcon(true);
				cloneAction.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-copy-clipboard");
				leaf.addAction("cloneTestCase", cloneAction);
				
				TreeActionBean deleteAction  =  new TreeActionBean();
				deleteAction.setId(testSuiteMemberBean.getTestCase().getKey());
				StringBuffer url = new StringBuffer();
				// Builds the removal dialog link, e.g. tree "tsTree" and membership 5 give
				// "...ShowDelete.jspa?callBackFunction=deleteLeaf&level1=tsTree&level2=leaf-5&confirmMessage=..."
				// followed by the dialog title.
				url.append(contextPath).append("/secure/ShowDelete.jspa?callBackFunction=deleteLeaf&level1=").append(treeId).append("&level2=")
				   .append("leaf-"+testSuiteMemberBean.getID()).append("&confirmMessage=").append(i18nHelper.getText("synapse.web.panel.req.tc.delete.message",testSuiteMemberBean.getTestCase().getKey()))
				   .append("&dialogTitle=").append(i18nHelper.getText("synapse.common.label.remove"));
				deleteAction.setHref(url.toString());
				deleteAction.setName(testSuiteMemberBean.getTestCase().getKey());
				deleteAction.setTitle(i18nHelper.getText("synapse.testsuite.remove.testcase"));
				deleteAction.setActionClass("syn-inline-common-delete-dialog-trigger");
				deleteAction.setIcon(true);
				deleteAction.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-remove-label");
				leaf.addAction("deleteTestCase", deleteAction);
				
			}else  if ("select".equals(mode)){
				leaf.setItemSelectable(true);
				leaf.setDraggable(false);
			}else{
				leaf.setItemSelectable(false);
				leaf.setDraggable(false);
			}
		}
		return leaf;
	}
	
	/**
	 * Checks the CREATE_ISSUES project permission for the logged-in user on the given project.
	 * synPermission is fixed at true, so the result equals that permission check.
	 */
	private static	boolean hasPermissionForImportExport(Long  projectId){
		boolean createPermission;
        boolean synPermission;
        PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
        ProjectPermissionKey projectPermissionKey = new ProjectPermissionKey("CREATE_ISSUES");
        Project project = ComponentAccessor.getProjectManager().getProjectObj(projectId);
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        createPermission = permissionManager.hasPermission(projectPermissionKey, project, user);
	    synPermission = true;
		return (createPermission&& synPermission);
        
	}
 
	/**
	 * Gives the localized name of the Test Case issue type, which the link actions pass to the
	 * issue picker as linkIssueType.
	 */
	private static String getLinkIssueType(SynapseConfig synapseConfig) {
		return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Test Case");	
	}
}
