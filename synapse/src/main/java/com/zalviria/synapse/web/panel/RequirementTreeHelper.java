/*
 * Builds the display model for a requirement hierarchy panel by turning Jira issues into TreeNode
 * and TreeLeaf objects. Each item gets an issue-key link with the type icon, a status lozenge,
 * test case and test plan count badges, and action buttons gated by the MANAGE_TESTSUITES
 * permission. createChildren walks a list of requirements, asks the requirement service for each
 * one's child count, and hands it to createNode when it has children or to createLeaf when it has
 * none, then attaches the result to the given parent. A root comes from createRoot (decorated from
 * an Issue) or createSimpleRoot (plain ids and a name). The class holds no state; every result
 * lives in the returned objects.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraUrlCodec;
import com.zalviria.synapse.bean.RequirementTree;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.TreeBuilder;
import com.zalviria.synapse.core.tree.bean.Span;
import com.zalviria.synapse.core.tree.bean.TreeActionBean;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.helper.CustomFieldHelper;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.RequirementStatisticsService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static factory methods; callers pass in every service, config, i18n and
 * permission object a method needs.
 */
public class RequirementTreeHelper {

	/**
	 * Returns null when requirement is null, so callers must check before adding children. key1
	 * holds the issue id, key2 the issue key and key3 the project id; in createNode and
	 * createLeaf, key2 holds the parent node's id instead. nodeLevel is stored as text, so a null
	 * level becomes "null".
	 */
	public static TreeNode createRoot(String treeType, String category, Issue requirement, String contextPath, Integer nodeLevel, 
			RequirementService requirementService, RequirementStatisticsService requirementStatisticsService, 
			SynapseConfig synapseConfig, I18nHelper i18nHelper, PermissionUtil permissionUtil) 
			throws InvalidDataException{
		
		TreeNode treeRoot = null;
		if (requirement != null) {
			treeRoot =  TreeBuilder.createRoot(treeType, category, String.valueOf(requirement.getId()));			
			treeRoot.setKey1(String.valueOf(requirement.getId()));
			treeRoot.setKey2(String.valueOf(requirement.getKey()));
			treeRoot.setKey3(String.valueOf(requirement.getProjectId()));
			treeRoot.setNodeLevel(String.valueOf(nodeLevel));
			treeRoot.setName(requirement.getSummary());
			treeRoot.addAttribute("reqKey", requirement.getKey());
			// The root only gets the droppable class, not the draggable one that createNode adds,
			// so by CSS class it accepts drops but is not itself marked for dragging.
			treeRoot.setCssClass("syn-node-droppable");
			//Issue Key
			TreeActionBean prefixAnchor = new TreeActionBean();
			prefixAnchor.setId(requirement.getKey());
			prefixAnchor.setHref(contextPath +"/browse/" +requirement.getKey());
			prefixAnchor.setName(requirement.getKey());
			prefixAnchor.setTitle(requirement.getIssueType().getName());
			// The issue type icon is looked up by type id through the constants manager, and the
			// same lookup is repeated in createNode and createLeaf.
			IssueConstant reqIssueConstant = ComponentAccessor.getConstantsManager().
					getConstantObject(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(),requirement.getIssueType().getId());
			String iconUrl = "";
			// A blank context path uses the icon URL as returned; otherwise it is prefixed, e.g.
			// contextPath "/jira" and icon "/images/req.png" give "/jira/images/req.png".
			if (StringUtils.isBlank(contextPath)) {
				iconUrl = reqIssueConstant.getIconUrl();
			} else {
				iconUrl = contextPath + reqIssueConstant.getIconUrl();
			}
			prefixAnchor.setActionImage(iconUrl);
			treeRoot.setPrefixAnchor(prefixAnchor);
			//Children count
			Span childrenCountSpan = new Span();
			// The badge id embeds the requirement id, e.g. "count-10001". On the root the onchange
			// handler is empty, while createNode wires the same badge to refreshReqParent.
			childrenCountSpan.setId("count-" +String.valueOf(requirement.getId()));
			childrenCountSpan.setName(String.valueOf(requirementService.getChildrenCount(requirement.getId())));
			childrenCountSpan.setStyle("border: 0px;disabled:true;width: 25px;display:inline;");
			childrenCountSpan.setTextBox(true);
			childrenCountSpan.setCssClass("member-counter ajs-dirty-warning-exempt aui-badge syn-aui-badge syn-tool-tip");
			childrenCountSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.requirement.tool.tip.child.count"));
			childrenCountSpan.addEvent("onchange", "");
			treeRoot.addUpperRowItem("childrenCountSpan",childrenCountSpan);
			//Total Test Cases Count
			int testCasesCount = requirementService.getAllTransitiveTestCasesCount(requirement.getId());
			Span tcCountSpan = new Span();
			// Unlike the child-count badge, this id is the fixed text "tc-count" on every root,
			// node and leaf, so it does not identify a single requirement.
			tcCountSpan.setId("tc-count");
			tcCountSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.requirement.tool.tip.tc.count"));
			tcCountSpan.setStyle("width: 25px;text-decoration: none;float: right;");
			// A positive count turns the badge into a link to the coverage detail page and adds
			// the inline-dialog trigger class. A zero count keeps error styling and gets no href.
			if (testCasesCount > 0) {
				tcCountSpan.setHref(contextPath+"/ShowTestCaseCoverageDetail.jspa?reqId="+requirement.getId());
				tcCountSpan.setCssClass("aui-lozenge aui-lozenge-subtle aui-lozenge-success syn-tool-tip syn-wide-inline-dialog-trigger");
			} else {
				tcCountSpan.setCssClass("aui-lozenge aui-lozenge-subtle aui-lozenge-error syn-tool-tip");
			}
			tcCountSpan.setName(String.valueOf(testCasesCount));
			tcCountSpan.setAnchor(true);
			treeRoot.addRightSideItem("tcCountSpan",tcCountSpan);
			//Total TestPlan count
			Span testPlanCountSpan = new Span();
			// The root takes the plan count from getTestPlanCount on the Issue, whereas nodes and
			// leaves size the collection returned by getTestPlans for the id.
			int tpCount = requirementService.getTestPlanCount(requirement);
			testPlanCountSpan.setId("tp-count");
			testPlanCountSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.requirement.tool.tip.tp.count"));
			testPlanCountSpan.setStyle("width: 25px;text-decoration: none;float: right;");
			if (tpCount > 0){	
				testPlanCountSpan.setName(String.valueOf(tpCount));
				testPlanCountSpan.setHref(contextPath +"/ShowTestPlanCoverageDetail.jspa?reqId="+requirement.getId());
				testPlanCountSpan.setCssClass("aui-lozenge aui-lozenge-subtle aui-lozenge-success syn-tool-tip syn-wide-inline-dialog-trigger");
			} else {
				testPlanCountSpan.setName("0");
				testPlanCountSpan.setCssClass("aui-lozenge aui-lozenge-subtle aui-lozenge-error syn-tool-tip");
			}
			testPlanCountSpan.setAnchor(true);
			treeRoot.addRightSideItem("testPlanCountSpan",testPlanCountSpan);
			//Actions
			boolean hasPermission = permissionUtil.hasSynapsePermission(requirement.getProjectObject(), SynapsePermission.MANAGE_TESTSUITES);
			if (hasPermission){
				// Add to tree actions
				// Add Button
				TreeActionBean addReqAnchor = new TreeActionBean();
				addReqAnchor.setId("add-req-" +String.valueOf(requirement.getId()));
				addReqAnchor.setIcon(true);
				addReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-add");
				addReqAnchor.setHref("javascript:void(0)");
				addReqAnchor.setName("Add");
				addReqAnchor.setTitle(i18nHelper.getText("synapse.web.panel.title.req.add"));
				addReqAnchor.setActionClass("aui aui-style create-issue");
				// initChildReqVars receives the anchor element itself, and the datareqKey
				// attribute carries the requirement key for it to read on the client.
				addReqAnchor.setOnClick("initChildReqVars(this)");
				addReqAnchor.addAttribute("datareqKey",requirement.getKey());
				treeRoot.addAction("addReq", addReqAnchor);
				// Link Button
				TreeActionBean linkReqAnchor = new TreeActionBean();
				linkReqAnchor.setId("link-req-" +String.valueOf(requirement.getId()));
				linkReqAnchor.setIcon(true);
				linkReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-link");
				// Both picker parameters go through String.valueOf before encoding, so a null type
				// or name is sent as the text "null" rather than failing.
				String linkIssueType = getLinkIssueType(synapseConfig);
				String linkIssueName = getLinkIssueName(i18nHelper);
				// Example with contextPath "/jira" and key "REQ-1":
				// "/jira/secure/ShowIssuePicker.jspa?issueKey=REQ-1&serviceName=requirement-service&linkIssueType=...&linkIssueName=...&callback=collectReqIds".
				// Only the two link parameters are URL-encoded.
				linkReqAnchor.setHref(contextPath + "/secure/ShowIssuePicker.jspa?issueKey=" + requirement.getKey() 
					+ "&serviceName=requirement-service&linkIssueType=" + JiraUrlCodec.encode(String.valueOf(linkIssueType)) 
					+ "&linkIssueName=" + JiraUrlCodec.encode(String.valueOf(linkIssueName)) + "&callback=collectReqIds");
				linkReqAnchor.setName("Link");
				linkReqAnchor.setTitle(i18nHelper.getText("synapse.web.panel.title.req.link"));
				linkReqAnchor.setActionClass("syn-issue-picker-trigger");
				linkReqAnchor.setOnClick("");
				treeRoot.addAction("linkReq", linkReqAnchor);
			} else {
				treeRoot.setItemSelectable(false);
				treeRoot.setDraggable(false);
			}
		}
		return treeRoot;
	}
	
	/**
	 * Builds a bare root from values the caller already has, without reading an Issue or calling
	 * any service, and returns null when issueId is null. Here key2 is the caller's parentIssueId,
	 * and no prefix link, badges or actions are added.
	 */
	public static TreeNode createSimpleRoot(String treeType, String category, String issueId, String parentIssueId, String projectId, String name, String contextPath,
			Integer nodeLevel, RequirementService requirementService, 
			SynapseConfig synapseConfig) throws InvalidDataException {
		
		TreeNode treeRoot = null;
		if (issueId != null) {
			treeRoot =  TreeBuilder.createRoot(treeType, category, String.valueOf(issueId));			
			treeRoot.setKey1(issueId);
			treeRoot.setKey2(parentIssueId);
			treeRoot.setKey3(projectId);
			treeRoot.setNodeLevel(String.valueOf(nodeLevel));
			treeRoot.setName(name);
			treeRoot.setCssClass("syn-node-droppable");
		}
		return treeRoot;
	}
	
	
	/**
	 * Returns null unless both the parent node and the requirement are non-null. key2 takes the
	 * parent node's id, and the node is marked both draggable and droppable by CSS class. It is
	 * made unselectable whether or not the user has permission.
	 */
	public static TreeNode createNode(String treeId, String treeType, String category, TreeNode paentNode, Issue requirement, String contextPath,
			Integer nodeLevel, RequirementService requirementService, RequirementStatisticsService requirementStatisticsService, SynapseConfig synapseConfig, 
			I18nHelper i18nHelper, PermissionUtil permissionUtil) throws InvalidDataException {
		
		TreeNode node = null;
		if (paentNode != null && requirement != null) {
			node =  TreeBuilder.createNode(treeId, treeType, category, String.valueOf(requirement.getId()), requirement.getSummary(), paentNode);			
			node.setKey1(String.valueOf(requirement.getId()));
			node.setKey2(String.valueOf(paentNode.getId()));
			node.setKey3(String.valueOf(requirement.getProjectId()));
			node.setTreeName(treeId);
			node.setNodeLevel(String.valueOf(nodeLevel));
			node.setNameEditable(false);
			node.addAttribute("reqKey", requirement.getKey());
			node.setCssClass("syn-node-draggable syn-node-droppable");
			node.setItemSelectable(false);
			// The vertical bar colour comes from the priority's status colour and is left unset
			// for issues without a priority.
			if (requirement.getPriority() != null) {
				node.setVerticalBarColor(requirement.getPriority().getStatusColor());
			}
			//Issue Key
			TreeActionBean prefixAnchor = new TreeActionBean();
			prefixAnchor.setId(requirement.getKey());
			prefixAnchor.setHref(contextPath +"/browse/" +requirement.getKey());
			prefixAnchor.setName(requirement.getKey());
			prefixAnchor.setTitle(requirement.getIssueType().getName());
			IssueConstant reqIssueConstant = ComponentAccessor.getConstantsManager().
					getConstantObject(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(),requirement.getIssueType().getId());
			String iconUrl = "";
			if (StringUtils.isBlank(contextPath)) {
				iconUrl = reqIssueConstant.getIconUrl();
			} else {
				iconUrl = contextPath + reqIssueConstant.getIconUrl();
			}
			prefixAnchor.setActionImage(iconUrl);
			node.setPrefixAnchor(prefixAnchor);
			//Child Requirement Count
			RequirementTree reqTree = requirementService.getRequirementTree(requirement.getId());
			int childCount = 0;
			if (reqTree != null) {
				childCount =  reqTree.getChildrenCount();
			}
			Span childrenCountSpan = new Span();
			childrenCountSpan.setId("count-" +String.valueOf(requirement.getId()));
			childrenCountSpan.setName(String.valueOf(childCount));
			childrenCountSpan.setStyle("border: 0px;disabled:true;width: 25px;vertical-align:top;display:inline;");
			childrenCountSpan.setTextBox(true);
			childrenCountSpan.setReadOnly(true);
			childrenCountSpan.setCssClass("member-counter ajs-dirty-warning-exempt aui-badge syn-aui-badge syn-tool-tip");
			childrenCountSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.requirement.tool.tip.child.count"));
			// Editing the count triggers a refresh of this requirement within its tree, e.g.
			// treeId "reqTree" and id 10001 give "refreshReqParent('reqTree', '10001')".
			childrenCountSpan.addEvent("onchange", "refreshReqParent('" +treeId +"', '" +requirement.getId() +"')");
			node.addUpperRowItem("childrenCountSpan",childrenCountSpan);
			//Status
			Span statusSpan = new Span();
			statusSpan.setId("status-" +String.valueOf(requirement.getId()));
			statusSpan.setName(requirement.getStatus().getName());
			// The status category's colour name completes the lozenge class, e.g. a colour name of
			// "green" yields "jira-issue-status-lozenge-green".
			statusSpan.setCssClass("jira-issue-status-lozenge aui-lozenge jira-issue-status-lozenge-" 
					+requirement.getStatus().getStatusCategory().getColorName());
			statusSpan.setStyle("margin:2px;position:absolute;top:0px; left:0px");
			node.addRightSideItem("statusSpan", statusSpan);
			//Total Test Cases Count
			int testCaseCount = requirementService.getAllTransitiveTestCases(requirement.getId()).size(); 
			Span tcCountSpan = new Span();
			tcCountSpan.setId("tc-count");
			tcCountSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.requirement.tool.tip.tc.count"));
			tcCountSpan.setStyle("width: 25px;text-decoration: none;margin: 2px;position: absolute;top: 20px;");
			if (testCaseCount > 0) {
				tcCountSpan.setHref(contextPath+"/ShowTestCaseCoverageDetail.jspa?reqId="+requirement.getId());
				tcCountSpan.setCssClass("aui-lozenge aui-badge syn-aui-badge syn-tool-tip syn-wide-inline-dialog-trigger");
			} else {
				tcCountSpan.setCssClass("aui-lozenge aui-badge syn-aui-badge syn-tool-tip");
			}
			tcCountSpan.setName(String.valueOf(testCaseCount));
			tcCountSpan.setAnchor(true);
			tcCountSpan.addEvent("onclick", "");
			node.addRightSideItem("tcCountSpan",tcCountSpan);
			//Total TestPlan count
			Span testPlanCountSpan = new Span();
			Collection<Issue> testPlans = requirementService.getTestPlans(requirement.getId());
			// A null plan collection is treated as zero plans, giving error styling, no href and a
			// "0" label.
			int tpCount = testPlans != null ? testPlans.size() : 0;
			testPlanCountSpan.setId("tp-count");
			testPlanCountSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.requirement.tool.tip.tp.count"));
			testPlanCountSpan.setStyle("width: 25px;text-decoration: none;margin:2px;position: absolute;top: 20px;left: 40px;");
			if (tpCount > 0){	
				testPlanCountSpan.setName(String.valueOf(tpCount));
				testPlanCountSpan.setHref(contextPath +"/ShowTestPlanCoverageDetail.jspa?reqId="+requirement.getId());
				testPlanCountSpan.setCssClass("aui-lozenge aui-badge syn-aui-badge syn-tool-tip syn-wide-inline-dialog-trigger");
			} else {
				testPlanCountSpan.setName("0");
				testPlanCountSpan.setCssClass("aui-lozenge aui-badge syn-aui-badge syn-tool-tip");
			}
			testPlanCountSpan.setAnchor(true);
			testPlanCountSpan.addEvent("onclick", "");
			node.addRightSideItem("testPlanCountSpan",testPlanCountSpan);
			//Actions
			boolean hasPermission = permissionUtil.hasSynapsePermission(requirement.getProjectObject(), SynapsePermission.MANAGE_TESTSUITES);
			if (hasPermission){
				// Add to tree actions
				// Add Button
				TreeActionBean addReqAnchor = new TreeActionBean();
				addReqAnchor.setId("add-req-" +String.valueOf(requirement.getId()));
				addReqAnchor.setIcon(true);
				addReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-add");
				addReqAnchor.setHref("javascript:void(0)");
				addReqAnchor.setName("Add");
				addReqAnchor.setTitle(i18nHelper.getText("synapse.web.panel.title.req.add"));
				addReqAnchor.setActionClass("aui aui-style create-issue");
				addReqAnchor.setOnClick("initChildReqVars(this)");
				addReqAnchor.addAttribute("datareqKey",requirement.getKey());
				// The left offsets 0, 20 and 40 px place the add, link and export buttons side by
				// side within the node's action area.
				addReqAnchor.setStyle("left:0px");
				node.addAction("addReq", addReqAnchor);
				// Link Button
				TreeActionBean linkReqAnchor = new TreeActionBean();
				linkReqAnchor.setId("link-req-" +String.valueOf(requirement.getId()));
				linkReqAnchor.setIcon(true);
				linkReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-link");
				String linkIssueType = getLinkIssueType(synapseConfig);
				String linkIssueName = getLinkIssueName(i18nHelper);
				linkReqAnchor.setHref(contextPath + "/secure/ShowIssuePicker.jspa?issueKey=" + requirement.getKey() 
					+ "&serviceName=requirement-service&linkIssueType=" + JiraUrlCodec.encode(String.valueOf(linkIssueType)) 
					+ "&linkIssueName=" + JiraUrlCodec.encode(String.valueOf(linkIssueName)) + "&callback=collectReqIds");
				linkReqAnchor.setName("Link");
				linkReqAnchor.setTitle(i18nHelper.getText("synapse.web.panel.title.req.link"));
				linkReqAnchor.setActionClass("syn-issue-picker-trigger");
				linkReqAnchor.setOnClick("");
				linkReqAnchor.setStyle("left:20px");
				node.addAction("linkReq", linkReqAnchor);
				// Export Button
				TreeActionBean exportRequirement = new TreeActionBean();
				exportRequirement.setId("export-req-" +String.valueOf(requirement.getId()));
				exportRequirement.setIcon(true);
				exportRequirement.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-export");
				// The export link names the issue key twice, e.g.
				// "/jira/si/com.zalviria.jira.plugin.synapse:synapseissue-word/REQ-1/REQ-1.doc".
				exportRequirement.setHref(contextPath +"/si/com.zalviria.jira.plugin.synapse:synapseissue-word/" 
					+ requirement.getKey() +"/" +requirement.getKey() +  ".doc");
				exportRequirement.setName(i18nHelper.getText("synapse.common.label.export"));
				exportRequirement.setTitle(i18nHelper.getText("synapse.common.label.export"));
				exportRequirement.setActionClass("aui aui-style");
				exportRequirement.setOnClick("");
				exportRequirement.setStyle("left:40px");
				node.addAction("exportRequirement", exportRequirement);
				//Error Anchor
				if (testCaseCount == 0) {
					TreeActionBean errorAnchor = new TreeActionBean();
					errorAnchor.setId("error-" +String.valueOf(requirement.getId()));
					errorAnchor.setIcon(true);
					errorAnchor.setIconClass("aui-icon aui-icon-small aui-iconfont-error");
					errorAnchor.setName("");
					errorAnchor.setTitle(i18nHelper.getText("synapse.requirement.testcase.error"));
					errorAnchor.setActionClass("");
					errorAnchor.setOnClick("");
					errorAnchor.setStyle("display: inline-block;top:20px;color:red;");
					node.addAction("errorAnchor", errorAnchor);
				//Warning Anchor
				} else if (tpCount == 0) {
					TreeActionBean warnAnchor = new TreeActionBean();
					warnAnchor.setId("warn-" +String.valueOf(requirement.getId()));
					warnAnchor.setIcon(true);
					warnAnchor.setIconClass("aui-icon aui-icon-small aui-iconfont-warning");
					warnAnchor.setName("");
					warnAnchor.setTitle(i18nHelper.getText("synapse.requirement.testcase.warning"));
					warnAnchor.setActionClass("");
					warnAnchor.setOnClick("");
					warnAnchor.setStyle("display: inline-block;top:20px;color:orange;");
					node.addAction("warnAnchor", warnAnchor);
				}
				//Sprint
				Span sprintSpan = new Span();
				sprintSpan.setId("sprint-" +String.valueOf(requirement.getId()));
				sprintSpan.setStyle("padding-left:3px;");
				sprintSpan.setName(CustomFieldHelper.getSprintValue(requirement));
				node.addSecondRowItem("sprintSpan", sprintSpan);
				//Fix Versions
				Span fixVersionSpan = new Span();
				fixVersionSpan.setId("fix-version-" +String.valueOf(requirement.getId()));
				fixVersionSpan.setStyle("padding-left:3px;");
				String fixVersions ="";
				// Version names are trimmed and comma-joined, then the leading comma is stripped.
				// For example, "1.0 " and "2.0" build ",1.0,2.0", which becomes "1.0,2.0". No
				// versions leaves "", and a single blank-named version leaves "," because its
				// length is not above 1.
				Collection<Version> versions =requirement.getFixVersions();
				if (versions != null){
					for (Version version : versions) {
						fixVersions = fixVersions + "," + version.getName().trim(); 
					}
				}
				if (fixVersions.length() > 1) {
					fixVersions = fixVersions.substring(1);
				}
				fixVersionSpan.setName(fixVersions);
				node.addSecondRowItem("fixVersionSpan", fixVersionSpan);
				//Component
				Span compSpan = new Span();
				compSpan.setId("component-" +String.valueOf(requirement.getId()));
				compSpan.setStyle("padding-left:3px;");
				String componentNames ="";
				// Component names are joined untrimmed and, when present, prefixed with a tab,
				// e.g. "UI" and "API" give "\tUI,API".
				Collection<ProjectComponent> components =requirement.getComponents();
				if (components != null){
					for (ProjectComponent component : components) {
						componentNames = componentNames + "," + component.getName(); 
					}
				}
				if (componentNames.length() > 1) {
					componentNames = "\t" + componentNames.substring(1);
				}
				compSpan.setName(componentNames);
				node.addSecondRowItem("compSpan", compSpan);
			} else {
				node.setItemSelectable(false);
				node.setDraggable(false);
			}
		}
		return node;
	}
	
	
	/**
	 * Returns parentNode unchanged when requirements is null, and null when parentNode is null.
	 * Each requirement's child count from the service picks its shape: more than zero builds an
	 * expandable node through createNode, zero builds a leaf through createLeaf. Every item is
	 * added to parentNode in list order.
	 */
	public static TreeNode createChildren(String treeId, String treeType, String category, TreeNode parentNode, List<Issue> requirements,
			String contextPath, Integer nodeLevel, RequirementService requirementService, RequirementStatisticsService requirementStatisticsService, SynapseConfig synapseConfig, 
			I18nHelper i18nHelper, PermissionUtil permissionUtil, List<TreeFilterItem> filters) throws InvalidDataException {
		
		if (parentNode != null && requirements != null) {
			for (Issue requirement : requirements) {
				int childCount = requirementService.getChildrenCount(requirement.getId());
				if (childCount > 0) {
					TreeNode node = createNode(treeId, treeType, category, parentNode, requirement, contextPath, nodeLevel, requirementService, 
							requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
					// The treeType check leads to the same addTreeItem call either way, so
					// grouped-leaves trees attach items exactly like other trees.
					if ("grouped-leaves".equalsIgnoreCase(treeType)) {
						parentNode.addTreeItem(node);
					} else {
						parentNode.addTreeItem(node);
					}
					// Filters only affect requirements that have children: a non-matching node
					// stays in the tree but gets a light grey background. Leaves are never checked
					// against filters.
					if(filters != null && filters.size() > 0){
						boolean isInFilterCriteria = PluginUtil.isFilterPassed(requirement, filters);
						if(!isInFilterCriteria){
							node.setStyle("background-color:#FAFAFA;");
						}
					}					
				} else {
					TreeLeaf leaf = createLeaf(treeId, treeType, category, parentNode, requirement, contextPath, nodeLevel, requirementService, 
							requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
					if ("grouped-leaves".equalsIgnoreCase(treeType)) {
						parentNode.addTreeItem(leaf);
					} else {
						parentNode.addTreeItem(leaf);
					}
				}
			}
		}
		return parentNode;
	}
	
	/**
	 * Returns null unless both the parent node and the requirement are non-null. It mirrors
	 * createNode but has no child-count badge, uses the leaf CSS classes, counts only direct test
	 * cases and can offer a remove action.
	 */
	public static TreeLeaf createLeaf(String treeId, String treeType, String category, TreeNode paentNode, Issue requirement, String contextPath,
			Integer nodeLevel, RequirementService requirementService, RequirementStatisticsService requirementStatisticsService, SynapseConfig synapseConfig, 
			I18nHelper i18nHelper, PermissionUtil permissionUtil) throws InvalidDataException {
		
		TreeLeaf leaf = null;
		if (paentNode != null && requirement != null) {
			leaf = TreeBuilder.createLeaf(treeId, treeType, category, String.valueOf(requirement.getId()), requirement.getSummary(), paentNode);			
			leaf.setKey1(String.valueOf(requirement.getId()));
			leaf.setKey2(String.valueOf(paentNode.getId()));
			leaf.setKey3(String.valueOf(requirement.getProjectId()));
			leaf.addAttribute("reqKey", requirement.getKey());
			leaf.setCssClass("syn-leaf-draggable syn-leaf-droppable");
			leaf.setNodeLevel(String.valueOf(nodeLevel));
			leaf.setItemSelectable(false);
			if (requirement.getPriority() != null) {
				leaf.setVerticalBarColor(requirement.getPriority().getStatusColor());
			}
			//Issuekey Link
			TreeActionBean issueKeyLinkAction = new TreeActionBean();
			issueKeyLinkAction.setId(requirement.getKey());
			issueKeyLinkAction.setHref(contextPath +"/browse/" +requirement.getKey());
			issueKeyLinkAction.setName(requirement.getKey());
			issueKeyLinkAction.setTitle(requirement.getIssueType().getName());
			IssueConstant reqIssueConstant = ComponentAccessor.getConstantsManager()
					.getConstantObject(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(),requirement.getIssueType().getId());
			String iconUrl = "";
			if (StringUtils.isBlank(contextPath)) {
				iconUrl = reqIssueConstant.getIconUrl();
			} else {
				iconUrl = contextPath + reqIssueConstant.getIconUrl();
			}
			issueKeyLinkAction.setActionImage(iconUrl);
			leaf.setPrefixAnchor(issueKeyLinkAction);
			//Status
			Span statusSpan = new Span();
			statusSpan.setId("status-" +String.valueOf(requirement.getId()));
			statusSpan.setName(requirement.getStatus().getName());
			statusSpan.setCssClass("jira-issue-status-lozenge aui-lozenge jira-issue-status-lozenge-" 
					+requirement.getStatus().getStatusCategory().getColorName());
			statusSpan.setStyle("margin:2px;position:absolute;top:0px; left:0px");
			leaf.addRightSideItem("statusSpan",statusSpan);
			//Test Case Count
			List<Issue> testCases = requirementService.getTestCases(requirement.getId()); 
			Span tcCountSpan = null;
			if (testCases != null) {
				tcCountSpan = new Span();
				tcCountSpan.setId("tc-count");
				tcCountSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.requirement.tool.tip.tc.count"));
				tcCountSpan.setStyle("width: 25px;text-decoration:none;float:right;margin:2px;position: absolute;top: 20px;");
				if (testCases.size() > 0) {
					tcCountSpan.setHref(contextPath+"/ShowTestCaseCoverageDetail.jspa?reqId="+requirement.getId());
					tcCountSpan.setCssClass("aui-lozenge aui-badge syn-aui-badge syn-tool-tip syn-wide-inline-dialog-trigger");
				} else {
					tcCountSpan.setCssClass("aui-lozenge aui-badge syn-aui-badge syn-tool-tip");
				}
				tcCountSpan.setName(String.valueOf(testCases.size()));
				tcCountSpan.setAnchor(true);
				tcCountSpan.addEvent("onclick", "");
			}
			if (tcCountSpan != null) {
				leaf.addRightSideItem("tcCountSpan", tcCountSpan);
			}
			//Test Plan Count
			Span testPlanCountSpan = new Span();
			Collection<Issue> testPlans = requirementService.getTestPlans(requirement.getId());
			int tpCount = testPlans != null ? testPlans.size() : 0;
			testPlanCountSpan.setId("tp-count");
			testPlanCountSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.requirement.tool.tip.tp.count"));
			testPlanCountSpan.setStyle("width: 25px;text-decoration: none;float: right;margin:2px;position: absolute;top: 20px;left: 40px;");
			if (tpCount > 0){	
				testPlanCountSpan.setHref(contextPath +"/ShowTestPlanCoverageDetail.jspa?reqId="+requirement.getId());
				testPlanCountSpan.setCssClass("aui-lozenge aui-badge syn-aui-badge syn-tool-tip syn-wide-inline-dialog-trigger");
			} else {
				testPlanCountSpan.setCssClass("aui-lozenge aui-badge syn-aui-badge syn-tool-tip");
			}
			testPlanCountSpan.setName(String.valueOf(tpCount));
			testPlanCountSpan.setAnchor(true);
			testPlanCountSpan.addEvent("onclick", "");
			leaf.addRightSideItem("testPlanCountSpan",testPlanCountSpan);
			//Actions
			boolean hasPermission = permissionUtil.hasSynapsePermission(requirement.getProjectObject(), SynapsePermission.MANAGE_TESTSUITES);
			if (hasPermission){
				// Add to tree actions
				// Add Button
				TreeActionBean addReqAnchor = new TreeActionBean();
				addReqAnchor.setId("add-req-" +String.valueOf(requirement.getId()));
				addReqAnchor.setIcon(true);
				addReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-add");
				addReqAnchor.setHref("javascript:void(0)");
				// Unlike createNode, the leaf's add button takes its label from i18n rather than
				// the fixed text "Add".
				addReqAnchor.setName(i18nHelper.getText("synapse.common.label.add"));
				addReqAnchor.setTitle(i18nHelper.getText("synapse.web.panel.title.req.add"));
				addReqAnchor.setActionClass("aui aui-style create-issue");
				addReqAnchor.setOnClick("initChildReqVars(this)");
				addReqAnchor.addAttribute("datareqKey",requirement.getKey());
				addReqAnchor.setStyle("left:0px");
				leaf.addAction("addReq", addReqAnchor);
				// Link Button
				TreeActionBean linkReqAnchor = new TreeActionBean();
				linkReqAnchor.setId("link-req-" +String.valueOf(requirement.getId()));
				linkReqAnchor.setIcon(true);
				linkReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-link");
				String linkIssueType = getLinkIssueType(synapseConfig);
				String linkIssueName = getLinkIssueName(i18nHelper);
				linkReqAnchor.setHref(contextPath + "/secure/ShowIssuePicker.jspa?issueKey=" + requirement.getKey() 
					+ "&serviceName=requirement-service&linkIssueType=" + JiraUrlCodec.encode(String.valueOf(linkIssueType)) 
					+ "&linkIssueName=" + JiraUrlCodec.encode(String.valueOf(linkIssueName)) + "&callback=collectReqIds");
				linkReqAnchor.setName("Link");
				linkReqAnchor.setTitle(i18nHelper.getText("synapse.web.panel.title.req.link"));
				linkReqAnchor.setActionClass("syn-issue-picker-trigger");
				linkReqAnchor.setOnClick("");
				linkReqAnchor.setStyle("left:20px");
				leaf.addAction("linkReq", linkReqAnchor);
				// Export Button
				TreeActionBean exportRequirement = new TreeActionBean();
				exportRequirement.setId("export-req-" +String.valueOf(requirement.getId()));
				exportRequirement.setIcon(true);
				exportRequirement.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-export");
				exportRequirement.setHref(contextPath +"/si/com.zalviria.jira.plugin.synapse:synapseissue-word/" 
					+ requirement.getKey() +"/" +requirement.getKey() +  ".doc");
				exportRequirement.setName(i18nHelper.getText("synapse.common.label.export"));
				exportRequirement.setTitle(i18nHelper.getText("synapse.common.label.export"));
				exportRequirement.setActionClass("aui aui-style");
				exportRequirement.setOnClick("");
				exportRequirement.setStyle("left:40px");
				leaf.addAction("exportRequirement", exportRequirement);

				// Remove is offered only below the top level; a null level or a level of 1 or less
				// gets no delete button.
				if(nodeLevel != null && nodeLevel > 1 ){
					// Delete Button
					TreeActionBean deleteReqAnchor = new TreeActionBean();
					deleteReqAnchor.setId("delete-ts-" +String.valueOf(requirement.getId()));
					deleteReqAnchor.setIcon(true);
					deleteReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-remove-label");
					// The dialog callback deleteLeaf gets the tree id and the leaf id, e.g. treeId
					// "reqTree" and id 10001 give "level1=reqTree&level2=leaf-10001". The title
					// and confirmation text are appended exactly as i18n returns them, with the
					// confirmation built around the requirement key.
					deleteReqAnchor.setHref(contextPath +"/secure/ShowDelete.jspa?callBackFunction=deleteLeaf&level1=" + treeId + "&level2=leaf-"
							+ String.valueOf(requirement.getId())
							+ "&dialogTitle=" + i18nHelper.getText("synapse.common.label.remove")
							+ "&confirmMessage=" + i18nHelper.getText("synapse.web.panel.req.tree.delete.confirm", requirement.getKey()));
					deleteReqAnchor.setName(i18nHelper.getText("synapse.common.label.remove"));
					deleteReqAnchor.setTitle(i18nHelper.getText("synapse.web.panel.title.req.del"));
					deleteReqAnchor.setActionClass("syn-inline-common-delete-dialog-trigger");
					deleteReqAnchor.setOnClick("");
					deleteReqAnchor.setStyle("float: right;");
					leaf.addAction("deleteReq", deleteReqAnchor);
				}
				//Error Anchor
				if (testCases != null && testCases.size() == 0) {
					TreeActionBean errorAnchor = new TreeActionBean();
					errorAnchor.setId("error-" +String.valueOf(requirement.getId()));
					errorAnchor.setIcon(true);
					errorAnchor.setIconClass("aui-icon aui-icon-small aui-iconfont-error");
					errorAnchor.setName("");
					errorAnchor.setTitle(i18nHelper.getText("synapse.requirement.testcase.error"));
					errorAnchor.setActionClass("");
					errorAnchor.setOnClick("");
					errorAnchor.setStyle("display: inline-block;top:20px;color:red;");
					leaf.addAction("errorAnchor", errorAnchor);
				//Warning Anchor
				} else if (tpCount == 0) {
					TreeActionBean warnAnchor = new TreeActionBean();
					warnAnchor.setId("warn-" +String.valueOf(requirement.getId()));
					warnAnchor.setIcon(true);
					warnAnchor.setIconClass("aui-icon aui-icon-small aui-iconfont-warning");
					warnAnchor.setName("");
					warnAnchor.setTitle(i18nHelper.getText("synapse.requirement.testcase.warning"));
					warnAnchor.setActionClass("");
					warnAnchor.setOnClick("");
					warnAnchor.setStyle("display: inline-block;top:20px;color:orange;");
					leaf.addAction("warnAnchor", warnAnchor);
				}
				//Sprint
				Span sprintSpan = new Span();
				sprintSpan.setId("sprint-" +String.valueOf(requirement.getId()));
				sprintSpan.setStyle("padding-left:3px;");
				sprintSpan.setName(CustomFieldHelper.getSprintValue(requirement));
				leaf.addSecondRowItem("sprintSpan", sprintSpan);
				//Fix Versions
				Span fixVersionSpan = new Span();
				fixVersionSpan.setId("fix-version-" +String.valueOf(requirement.getId()));
				fixVersionSpan.setStyle("padding-left:3px;");
				String fixVersions ="";
				Collection<Version> versions =requirement.getFixVersions();
				if (versions != null){
					for (Version version : versions) {
						fixVersions = fixVersions + "," + version.getName().trim(); 
					}
				}
				if (fixVersions.length() > 1) {
					fixVersions = fixVersions.substring(1);
				}
				fixVersionSpan.setName(fixVersions);
				leaf.addSecondRowItem("fixVersionSpan", fixVersionSpan);
				//Component
				Span compSpan = new Span();
				compSpan.setId("component-" +String.valueOf(requirement.getId()));
				compSpan.setStyle("padding-left:3px;");
				String componentNames ="";
				Collection<ProjectComponent> components =requirement.getComponents();
				if (components != null){
					for (ProjectComponent component : components) {
						componentNames = componentNames + "," + component.getName(); 
					}
				}
				if (componentNames.length() > 1) {
					componentNames = "\t" + componentNames.substring(1);
				}
				compSpan.setName(componentNames);
				leaf.addSecondRowItem("compSpan", compSpan);
			} else {
				leaf.setItemSelectable(false);
				leaf.setDraggable(false);
			}
		}
		return leaf;
	}
	
	/**
	 * Supplies the linkIssueType value for the issue picker URLs, namely the localized issue type
	 * names PluginUtil produces for "Requirement" under the given config.
	 */
	public static String getLinkIssueType(SynapseConfig synapseConfig) {
		
		return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Requirement");
	}
	
	/**
	 * Supplies the localized requirement label sent as linkIssueName to the issue picker.
	 */
	public static String getLinkIssueName(I18nHelper i18nHelper) {
		
		return i18nHelper.getText("synapse.web.panel.label.req.name");
	}
}
