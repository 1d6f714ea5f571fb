/*
 * Turns requirement-suite data into tree items for a web panel. Suites become branches,
 * requirements with children become nodes, and requirements without children become leaves; roots
 * and trunks carry identifiers only. Every item keeps its own id in key1, its parent's id in key2
 * and a project id in key3, and the client-side tree reads these. The full builders decorate each
 * item with icons, a status lozenge or member counter, and action anchors. Those anchors either
 * call client-side JavaScript functions or open the issue-picker and delete dialogs through
 * URL-encoded query strings. createChildren connects the parts: it asks the requirement service
 * how many children each related requirement has, picks createNode or createLeaf from that count,
 * and attaches the result to a parent node the caller supplies. Every builder returns null instead
 * of throwing when its key input is missing, so callers must check for null.
 */
package com.zalviria.synapserm.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.TreeBuilder;
import com.zalviria.synapse.core.tree.bean.Span;
import com.zalviria.synapse.core.tree.bean.TreeActionBean;
import com.zalviria.synapse.core.tree.bean.TreeBranch;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.core.tree.bean.TreeRoot;
import com.zalviria.synapse.core.tree.bean.TreeTrunk;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeBranchInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeItemInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeLeafInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeNodeInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeRootInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeTrunkInputBean;
import com.zalviria.synapserm.util.PluginUtil;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class DefaultRequirementTreeHelper implements RequirementTreeHelper{

	/**
	 * URL-encodes one query-string value as UTF-8, so spaces become "+" and reserved characters
	 * become percent escapes; for example "Req Type" becomes "Req+Type". String.valueOf turns a
	 * null argument into the literal text "null" before it is encoded. UTF-8 is a charset every
	 * Java platform must support, so in practice the catch branch that returns an empty string is
	 * not reached.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Passes the "Requirement" type name through PluginUtil to get the localized issue type names
	 * that the issue picker filters on. The result is sent as the linkIssueType query parameter of
	 * every link action this class builds.
	 */
	public String getLinkIssueType(SynapseConfig synapseConfig) {
		return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Requirement");
	}
	
	/**
	 * Looks up the localized label for a requirement, which the issue picker receives as
	 * linkIssueName.
	 */
	public String getLinkIssueName(I18nHelper i18nHelper) {
		return i18nHelper.getText("synapserm.web.panel.label.req.name");
	}

	/**
	 * Builds an undecorated root identified only by the issue id, with no actions or icons. It
	 * returns null when the issue id is null. The parent issue id may still be null, and so may
	 * the node level; String.valueOf turns a null level into the text "null".
	 */
	@Override
	public TreeRoot createSimpleRoot(ReqSuiteTreeRootInputBean rootInputBean) throws InvalidDataException {
		TreeRoot treeRoot = null;
		if(rootInputBean.getIssueId() != null) {
			treeRoot = TreeBuilder.createRoot(rootInputBean.getTreeType(), rootInputBean.getCategory(), String.valueOf(rootInputBean.getIssueId()));
			treeRoot.setKey1(rootInputBean.getIssueId());
			treeRoot.setKey2(rootInputBean.getParentIssueId());
			treeRoot.setKey3(rootInputBean.getProjectId());
			treeRoot.setNodeLevel(String.valueOf(rootInputBean.getNodeLevel()));
			treeRoot.setName(rootInputBean.getName());
		}
		return treeRoot;
	}
	
	/**
	 * Builds a bare requirement node from ids alone. No parent item is passed to TreeBuilder here,
	 * so the caller must attach the node itself. The node is marked as a drop target but gets no
	 * actions. It returns null when the issue id is null.
	 */
	@Override
	public TreeNode createSimpleNode(ReqSuiteTreeNodeInputBean nodeInputBean) throws InvalidDataException {
		TreeNode treeNode = null;
		if(nodeInputBean.getIssueId() != null) {
			treeNode = TreeBuilder.createNode(nodeInputBean.getTreeId(), nodeInputBean.getTreeType(), nodeInputBean.getCategory(), String.valueOf(nodeInputBean.getIssueId()), nodeInputBean.getName(), null);
			treeNode.setKey1(nodeInputBean.getIssueId());
			treeNode.setKey2(nodeInputBean.getParentIssueId());
			treeNode.setKey3(nodeInputBean.getProjectId());
			treeNode.setNodeLevel(String.valueOf(nodeInputBean.getNodeLevel()));
			treeNode.setCssClass("syn-node-droppable");
		}
		return treeNode;
	}
	
	/**
	 * Builds a bare suite branch from its string id. It returns null when the suite id is null,
	 * empty or whitespace, because StringUtils.isNotBlank rejects all three. The branch shows a
	 * toggle icon but has no actions and no member counter.
	 */
	@Override
	public TreeBranch createSimpleBranch(ReqSuiteTreeBranchInputBean branchInputBean) throws InvalidDataException {
		TreeBranch treeBranch = null;
		if(StringUtils.isNotBlank(branchInputBean.getSuiteId())) {
			treeBranch = TreeBuilder.createBranch(branchInputBean.getTreeId(), branchInputBean.getTreeType(), branchInputBean.getCategory(), branchInputBean.getSuiteId(), branchInputBean.getName(), null);
			treeBranch.setKey1(branchInputBean.getSuiteId());
			treeBranch.setKey2(branchInputBean.getParentId());
			treeBranch.setKey3(branchInputBean.getProjectId());
			treeBranch.setNodeLevel(String.valueOf(branchInputBean.getNodeLevel()));
			treeBranch.setToggleIcon(true);
			treeBranch.setCssClass("syn-node-droppable");
		}
		return treeBranch;
	}
	
	/**
	 * Builds the full suite branch. The TreeBuilder call links it to the parent branch. The method
	 * then adds a folder prefix icon, a read-only member counter, and three actions: create
	 * sub-suite, link requirements and delete suite. It returns null when the input carries no
	 * suite object. The input must also supply the requirement suite service, the i18n helper, the
	 * config and the context path, because each of them is dereferenced without a check.
	 */
	@Override
	public TreeBranch createBranch(ReqSuiteTreeBranchInputBean branchInputBean) throws InvalidDataException {
		TreeBranch branch = null;
		if(branchInputBean.getSuite() != null) {
			branch = TreeBuilder.createBranch(branchInputBean.getTreeId(), branchInputBean.getTreeType(), branchInputBean.getCategory(), String.valueOf(branchInputBean.getSuite().getId()), branchInputBean.getSuite().getSuiteName(), branchInputBean.getParentBranch());
			branch.setKey1(String.valueOf(branchInputBean.getSuite().getId()));
			// A top-level suite has no parent branch, so key2 falls back to the marker "-999"
			// instead of a real id; key2 is never null.
			branch.setKey2(String.valueOf(branchInputBean.getParentBranch() != null ? branchInputBean.getParentBranch().getId() : "-999"));
			branch.setKey3(String.valueOf(branchInputBean.getSuite().getProject()));
			branch.setTreeName(branchInputBean.getTreeId());
			branch.setNodeLevel(String.valueOf(branchInputBean.getNodeLevel()));
			// The name becomes inline-editable only when the mode is exactly "edit", compared
			// case-sensitively; any other mode, including null, leaves it read-only.
			if("edit".equals(branchInputBean.getMode())) {
				branch.setNameEditable(true);
			} else {
				branch.setNameEditable(false);
			}
			branch.setItemSelectable(false);
			branch.setDraggable(false);
			branch.setCssClass("syn-node-droppable");
			
			// Add Prefix Image
			TreeActionBean prefixAnchor = new TreeActionBean();
			prefixAnchor.setId(String.valueOf(branchInputBean.getSuite().getId()));
			prefixAnchor.setIcon(true);
			prefixAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-devtools-folder-closed");
			prefixAnchor.setHref("javascript:void(0)");
			prefixAnchor.setTitle("Suite");
			branch.setToggleIcon(true);
			branch.setOpenIcon("aui-iconfont-devtools-folder-open");
			branch.setCloseIcon("aui-iconfont-devtools-folder-closed");
			branch.setPrefixAnchor(prefixAnchor);
			
			// Add member count to the upper row
			Span childrenCountSpan = new Span();
			childrenCountSpan.setId("count-"+String.valueOf(branchInputBean.getSuite().getId()));
			int count = branchInputBean.getRequirementSuiteService().getChildrenRequirementsCount(branchInputBean.getSuite().getId());
			childrenCountSpan.setName(String.valueOf(count));
			childrenCountSpan.setStyle("border: 0px;disabled:true;width: 25px;vertical-align:top;display:inline;");
			childrenCountSpan.setTextBox(true);
			childrenCountSpan.setReadOnly(true);
			childrenCountSpan.setCssClass("member-counter ajs-dirty-warning-exempt aui-badge syn-aui-badge syn-tool-tip");
			childrenCountSpan.addAttribute("synToolTip", branchInputBean.getI18nHelper().getText("synapserm.req.suite.member.count.title"));
			// The tree id is escaped with escapeEcmaScript because it is placed inside a
			// single-quoted JavaScript string in the onchange handler. The suite id is inserted as
			// it is.
			childrenCountSpan.addEvent("onchange", "refreshReqParent('"+StringEscapeUtils.escapeEcmaScript(branchInputBean.getTreeId())+"', '"+branchInputBean.getSuite().getId()+"')");
			branch.addUpperRowItem("childrenCountSpan", childrenCountSpan);
			
			// Create Req Suite
			TreeActionBean createSuiteAction = new TreeActionBean();
			createSuiteAction.setId("create-suite-"+branchInputBean.getSuite().getId());
			createSuiteAction.setIcon(true);
			createSuiteAction.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-devtools-fork");
			createSuiteAction.setHref("javascript:void(0)");
			createSuiteAction.setName(branchInputBean.getI18nHelper().getText("synapserm.req.suite.create.title"));
			createSuiteAction.setTitle(branchInputBean.getI18nHelper().getText("synapserm.req.suite.create.title"));
			createSuiteAction.setActionClass("");
			// Clicking calls addEmptyNodeRow with the tree id and suite id, so no server request
			// happens at this point.
			createSuiteAction.setOnClick("addEmptyNodeRow('"+StringEscapeUtils.escapeEcmaScript(branchInputBean.getTreeId())+"', '"+String.valueOf(branchInputBean.getSuite().getId())+"')");
			branch.addAction("createSuite", createSuiteAction);
			
			// Link Reqs to Suite
			String linkIssueType = getLinkIssueType(branchInputBean.getSynapseConfig());
			String linkIssueName = getLinkIssueName(branchInputBean.getI18nHelper());
			TreeActionBean linkReqAction = new TreeActionBean();
			linkReqAction.setId("link-req-"+branchInputBean.getSuite().getId());
			linkReqAction.setIcon(true);
			linkReqAction.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-link");
			// The suite id is sent as both issueKey and otherId, with the suite service named and
			// the searchType set to ReqSuite. For suite 42 the URL starts
			// "?issueKey=42&serviceName=rm-requirement-suite-service&searchType=ReqSuite&otherId=42",
			// then carries the encoded type and name, and ends with
			// callback=addReqMembersCallBack.
			String ipQueryString = "?issueKey="+branchInputBean.getSuite().getId()+"&serviceName=rm-requirement-suite-service&searchType=ReqSuite&otherId="+branchInputBean.getSuite().getId()+"&linkIssueType="+encodeParam(linkIssueType)+"&linkIssueName="+encodeParam(linkIssueName)+"&callback=addReqMembersCallBack";
			linkReqAction.setHref(branchInputBean.getContextPath()+"/secure/ShowIssuePicker.jspa"+ipQueryString);
			linkReqAction.setName(branchInputBean.getI18nHelper().getText("synapserm.web.panel.label.member.link"));
			linkReqAction.setTitle(branchInputBean.getI18nHelper().getText("synapserm.web.panel.label.member.link"));
			linkReqAction.setActionClass("syn-issue-picker-trigger");
			branch.addAction("linkReq", linkReqAction);
			
			// Delete Req Suite
			TreeActionBean deleteSuiteAction = new TreeActionBean();
			deleteSuiteAction.setId("delete-suite-"+branchInputBean.getSuite().getId());
			deleteSuiteAction.setIcon(true);
			deleteSuiteAction.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-delete");
			// The delete dialog receives deleteBranch as its callback, the encoded tree id as
			// level1 and "node-<suiteId>" as level2, so for suite 42 level2 is "node-42". The
			// confirm message has the suite name filled in, and every free-text value goes through
			// encodeParam.
			String queryString = "?callBackFunction=deleteBranch&level1="+encodeParam(branchInputBean.getTreeId())+"&level2=node-"+String.valueOf(branchInputBean.getSuite().getId())+"&confirmMessage="+encodeParam(branchInputBean.getI18nHelper().getText("synapserm.req.suite.delete.confirm.message", branchInputBean.getSuite().getSuiteName()))+"&dialogTitle="+encodeParam(branchInputBean.getI18nHelper().getText("synapserm.req.suite.delete.title"));
			deleteSuiteAction.setHref(branchInputBean.getContextPath()+"/secure/ShowDelete.jspa"+queryString);
			deleteSuiteAction.setName(branchInputBean.getI18nHelper().getText("synapserm.req.suite.delete.title"));
			deleteSuiteAction.setTitle(branchInputBean.getI18nHelper().getText("synapserm.req.suite.delete.title"));
			deleteSuiteAction.setActionClass("syn-inline-common-delete-dialog-trigger");
			branch.addAction("deleteSuite", deleteSuiteAction);
			
		}
		return branch;
	}

	/**
	 * Builds a requirement that has children of its own. It adds a key link with the issue-type
	 * icon, a status lozenge, and actions to add a child, link a child and remove the relation. It
	 * returns null unless both the parent item and the requirement issue are present. The issue's
	 * type and status are dereferenced without a null check.
	 */
	@Override
	public TreeNode createNode(ReqSuiteTreeNodeInputBean nodeInputBean) throws InvalidDataException {
		TreeNode node = null;
		
		TreeItem parent = nodeInputBean.getParent();
		Issue requirement = nodeInputBean.getRequirement();
		if(parent != null && requirement != null) {
			// Passing the parent to TreeBuilder attaches the node under that parent. key2 then
			// records the parent's id so the relation can be identified later.
			node = TreeBuilder.createNode(nodeInputBean.getTreeId(), nodeInputBean.getTreeType(), nodeInputBean.getCategory(), String.valueOf(requirement.getId()), requirement.getSummary(), parent);
			node.setKey1(String.valueOf(requirement.getId()));
			node.setKey2(String.valueOf(parent.getId()));
			node.setKey3(String.valueOf(requirement.getProjectId()));
			node.setTreeName(nodeInputBean.getTreeId());
			node.setNodeLevel(String.valueOf(nodeInputBean.getNodeLevel()));
			node.setNameEditable(false);
			node.setItemSelectable(false);
			// The reqKey attribute places the issue key on the rendered element, next to the
			// numeric id held in key1.
			node.addAttribute("reqKey", requirement.getKey());
			// This item is both draggable and droppable, so requirements can be dropped onto it as
			// well as moved.
			node.setCssClass("syn-node-draggable syn-node-droppable");
			node.setItemSelectable(false);
			// A requirement with no priority gets no coloured bar, so the priority is read only
			// after the null check.
			if(requirement.getPriority() != null) {
				node.setVerticalBarColor(requirement.getPriority().getStatusColor());
			}
			
			// Add Prefix Image
			TreeActionBean prefixAnchor = new TreeActionBean();
			prefixAnchor.setId(requirement.getKey());
			prefixAnchor.setHref(nodeInputBean.getContextPath()+"/browse/"+requirement.getKey());
			prefixAnchor.setName(requirement.getKey());
			prefixAnchor.setTitle(requirement.getIssueType().getName());
			
			// The issue-type constant is looked up again by id to get its icon URL. A non-blank
			// context path is put in front of it; for example "/jira" plus "/images/icons/req.png"
			// gives "/jira/images/icons/req.png". With a blank context path the icon URL is used
			// as returned.
			IssueConstant reqIssueConstant = ComponentAccessor.getConstantsManager().getConstantObject(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), requirement.getIssueType().getId());
			String iconUrl = "";
			if(StringUtils.isBlank(nodeInputBean.getContextPath())) {
				iconUrl = reqIssueConstant.getIconUrl();
			} else {
				iconUrl = nodeInputBean.getContextPath()+reqIssueConstant.getIconUrl();
			}
			prefixAnchor.setActionImage(iconUrl);
			node.setPrefixAnchor(prefixAnchor);
			

			// Add status span
			Span statusSpan = new Span();
			// Lozenge id "status-<issueId>". The CSS suffix comes from the colour name of the
			// status category, which makes the lozenge match the standard status colours.
			statusSpan.setId("status-"+String.valueOf(requirement.getId()));
			statusSpan.setName(requirement.getStatus().getName());
			statusSpan.setCssClass("jira-issue-status-lozenge aui-lozenge jira-issue-status-lozenge-"+requirement.getStatus().getStatusCategory().getColorName());
			statusSpan.setStyle("margin:2px;position:absolute;top:0px; left:0px");
			node.addRightSideItem("statusSpan", statusSpan);
			
			// Add Child Req Link
			TreeActionBean addReqAnchor = new TreeActionBean();
			addReqAnchor.setId("add-req-"+String.valueOf(requirement.getId()));
			addReqAnchor.setIcon(true);
			addReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-add");
			addReqAnchor.setHref("javascript:void(0)");
			addReqAnchor.setName(nodeInputBean.getI18nHelper().getText("synapserm.web.panel.req.suite.tooltip.add.req.child"));
			addReqAnchor.setTitle(nodeInputBean.getI18nHelper().getText("synapserm.web.panel.req.suite.tooltip.add.req.child"));
			addReqAnchor.setActionClass("create-issue");
			addReqAnchor.setOnClick("initChildReqVars(this)");
			addReqAnchor.addAttribute("datareqKey", requirement.getKey());
			addReqAnchor.setStyle("left:0px");
			node.addAction("addReq", addReqAnchor);
			
			// Link Child Req to Parent Req
			TreeActionBean linkReqAnchor = new TreeActionBean();
			linkReqAnchor.setId("link-req-"+String.valueOf(requirement.getId()));
			linkReqAnchor.setIcon(true);
			linkReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-link");
			String linkIssueType = getLinkIssueType(nodeInputBean.getSynapseConfig());
			String linkIssueName = getLinkIssueName(nodeInputBean.getI18nHelper());
			// Opens the issue picker against requirement-service with the requirement key as
			// issueKey. Picked issues are returned to collectReqIdsRM, so this link action differs
			// from the suite branch's link action.
			linkReqAnchor.setHref(nodeInputBean.getContextPath()+"/secure/ShowIssuePicker.jspa?issueKey="+requirement.getKey()+"&serviceName=requirement-service&linkIssueType="+encodeParam(linkIssueType)+"&linkIssueName="+encodeParam(linkIssueName)+"&callback=collectReqIdsRM");
			linkReqAnchor.setName(nodeInputBean.getI18nHelper().getText("synapserm.web.panel.label.req.link"));
			linkReqAnchor.setTitle(nodeInputBean.getI18nHelper().getText("synapserm.web.panel.label.req.link"));
			linkReqAnchor.setActionClass("syn-issue-picker-trigger");
			linkReqAnchor.setOnClick("");
			linkReqAnchor.setStyle("left:20px");
			node.addAction("linkReq", linkReqAnchor);
			
			
			// Delete link between parent req & child req
			if(!parent.getKey1().equals("0")) {
				TreeActionBean deleteReqAnchor = new TreeActionBean();
				deleteReqAnchor.setId("delete-req-"+String.valueOf(requirement.getId()));
				deleteReqAnchor.setIcon(true);
				deleteReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-remove-label");
				// Uses callback deleteNode with "node-<issueId>" as level2, which matches the
				// prefix that createBranch uses for suites. The confirm text has the requirement
				// key filled in.
				String delReqQueryString = "?callBackFunction=deleteNode&level1="+encodeParam(nodeInputBean.getTreeId())+"&level2=node-"+String.valueOf(requirement.getId())+"&dialogTitle="+encodeParam(nodeInputBean.getI18nHelper().getText("synapserm.common.label.remove"))+"&confirmMessage="+encodeParam(nodeInputBean.getI18nHelper().getText("synapserm.web.panel.req.tree.delete.confirm",requirement.getKey()));
				deleteReqAnchor.setHref(nodeInputBean.getContextPath()+"/secure/ShowDelete.jspa"+delReqQueryString);
				deleteReqAnchor.setName(nodeInputBean.getI18nHelper().getText("synapserm.common.label.remove"));
				// When the parent is a suite branch, the action is titled as removing the
				// requirement from the suite. Any other parent type gets the title for deleting
				// the requirement link.
				if("branch".equalsIgnoreCase(parent.getItemType())) {
					deleteReqAnchor.setTitle(nodeInputBean.getI18nHelper().getText("synapserm.web.panel.title.req.remove.suite"));
				} else {
					deleteReqAnchor.setTitle(nodeInputBean.getI18nHelper().getText("synapserm.web.panel.title.req.del"));
				}
				deleteReqAnchor.setActionClass("syn-inline-common-delete-dialog-trigger");
				deleteReqAnchor.setOnClick("");
				node.addAction("delReq", deleteReqAnchor);
			}
		}
		return node;
	}

	@Override
	public TreeLeaf createLeaf(ReqSuiteTreeLeafInputBean leafInputBean) throws InvalidDataException {
		TreeLeaf leaf = null;
		if(leafInputBean.getParent() != null && leafInputBean.getRequirement() != null) {
			leaf = TreeBuilder.createLeaf(leafInputBean.getTreeId(), leafInputBean.getTreeType(), leafInputBean.getCategory(), String.valueOf(leafInputBean.getRequirement().getId()), leafInputBean.getRequirement().getSummary(), leafInputBean.getParent());
			leaf.setKey1(String.valueOf(leafInputBean.getRequirement().getId()));
			leaf.setKey2(String.valueOf(leafInputBean.getParent().getId()));
			leaf.setKey3(String.valueOf(leafInputBean.getRequirement().getProjectId()));
			leaf.addAttribute("reqKey", leafInputBean.getRequirement().getKey());
			// The leaf CSS classes make the item draggable and droppable, which lets other
			// requirements be dropped onto a leaf.
			leaf.setCssClass("syn-leaf-draggable syn-leaf-droppable");
			leaf.setNodeLevel(String.valueOf(leafInputBean.getNodeLevel()));
			leaf.setItemSelectable(false);
			if(leafInputBean.getNodeLevel() != null && leafInputBean.getNodeLevel() <= 0) {
				leaf.setItemSelectable(false);
			}
			if(leafInputBean.getRequirement().getPriority() != null) {
				leaf.setVerticalBarColor(leafInputBean.getRequirement().getPriority().getStatusColor());
			}
			
			// Add Prefix Image
			TreeActionBean issueKeyLinkAction = new TreeActionBean();
			issueKeyLinkAction.setId(leafInputBean.getRequirement().getKey());
			issueKeyLinkAction.setHref(leafInputBean.getContextPath()+"/browse/"+leafInputBean.getRequirement().getKey());
			issueKeyLinkAction.setName(leafInputBean.getRequirement().getKey());
			issueKeyLinkAction.setTitle(leafInputBean.getRequirement().getIssueType().getName());
			// The icon URL is built in the same way as in createNode: the type icon, with a
			// non-blank context path put in front of it.
			IssueConstant reqIssueConstant = ComponentAccessor.getConstantsManager().getConstantObject(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), leafInputBean.getRequirement().getIssueType().getId());
			String iconUrl = "";
			if(StringUtils.isBlank(leafInputBean.getContextPath())) {
				iconUrl = reqIssueConstant.getIconUrl();
			} else {
				iconUrl = leafInputBean.getContextPath()+reqIssueConstant.getIconUrl();
			}
			issueKeyLinkAction.setActionImage(iconUrl);
			leaf.setPrefixAnchor(issueKeyLinkAction);
			
			// Add status span
			Span statusSpan = new Span();
			// The status lozenge matches the node version, so leaves and nodes look the same apart
			// from expandability.
			statusSpan.setId("status-"+String.valueOf(leafInputBean.getRequirement().getId()));
			statusSpan.setName(leafInputBean.getRequirement().getStatus().getName());
			statusSpan.setCssClass("jira-issue-status-lozenge aui-lozenge jira-issue-status-lozenge-"+leafInputBean.getRequirement().getStatus().getStatusCategory().getColorName());
			statusSpan.setStyle("margin:2px;position:absolute;top:0px; left:0px");
			leaf.addRightSideItem("statusSpan", statusSpan);
			
			// Add Child Req Link
			TreeActionBean addReqAnchor = new TreeActionBean();
			addReqAnchor.setId("add-req-"+String.valueOf(leafInputBean.getRequirement().getId()));
			addReqAnchor.setIcon(true);
			addReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-add");
			addReqAnchor.setHref("javascript:void(0)");
			addReqAnchor.setName(leafInputBean.getI18nHelper().getText("synapserm.web.panel.req.suite.tooltip.add.req.child"));
			addReqAnchor.setTitle(leafInputBean.getI18nHelper().getText("synapserm.web.panel.req.suite.tooltip.add.req.child"));
			addReqAnchor.setActionClass("create-issue");
			addReqAnchor.setOnClick("initChildReqVars(this)");
			addReqAnchor.addAttribute("datareqKey", leafInputBean.getRequirement().getKey());
			addReqAnchor.setStyle("left:0px");
			leaf.addAction("addReq", addReqAnchor);
			
			// Link Child Req to Parent Req
			TreeActionBean linkReqAnchor = new TreeActionBean();
			linkReqAnchor.setId("link-req-"+String.valueOf(leafInputBean.getRequirement().getId()));
			linkReqAnchor.setIcon(true);
			linkReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-link");
			String linkIssueType = getLinkIssueType(leafInputBean.getSynapseConfig());
			String linkIssueName = getLinkIssueName(leafInputBean.getI18nHelper());
			// Same picker link as on nodes, so a child can be linked under a leaf too. After the
			// link the leaf has children, but it stays a leaf until createChildren rebuilds it and
			// counts them.
			linkReqAnchor.setHref(leafInputBean.getContextPath()+"/secure/ShowIssuePicker.jspa?issueKey="+leafInputBean.getRequirement().getKey()+"&serviceName=requirement-service&linkIssueType="+encodeParam(linkIssueType)+"&linkIssueName="+encodeParam(linkIssueName)+"&callback=collectReqIdsRM");
			linkReqAnchor.setName(leafInputBean.getI18nHelper().getText("synapserm.web.panel.label.req.link"));
			linkReqAnchor.setTitle(leafInputBean.getI18nHelper().getText("synapserm.web.panel.label.req.link"));
			linkReqAnchor.setActionClass("syn-issue-picker-trigger");
			linkReqAnchor.setOnClick("");
			linkReqAnchor.setStyle("left:20px");
			leaf.addAction("linkReq", linkReqAnchor);
			
			
			// Delete link between parent req & child req
			if(leafInputBean.getParent() != null && !leafInputBean.getParent().getKey1().equals("0")) {
				TreeActionBean deleteReqAnchor = new TreeActionBean();
				deleteReqAnchor.setId("delete-req-"+String.valueOf(leafInputBean.getRequirement().getId()));
				deleteReqAnchor.setIcon(true);
				deleteReqAnchor.setIconClass("icon-default aui-icon aui-icon-small aui-iconfont-remove-label");
				// level2 is "leaf-<issueId>" with callback deleteLeaf, so the client removes a
				// leaf element instead of a node element.
				String delReqQueryString = "?callBackFunction=deleteLeaf&level1="+encodeParam(leafInputBean.getTreeId())+"&level2=leaf-"+String.valueOf(leafInputBean.getRequirement().getId())+"&dialogTitle="+encodeParam(leafInputBean.getI18nHelper().getText("synapserm.common.label.remove"))+"&confirmMessage="+encodeParam(leafInputBean.getI18nHelper().getText("synapserm.web.panel.req.tree.delete.confirm",leafInputBean.getRequirement().getKey()));
				deleteReqAnchor.setHref(leafInputBean.getContextPath()+"/secure/ShowDelete.jspa"+delReqQueryString);
				deleteReqAnchor.setName(leafInputBean.getI18nHelper().getText("synapserm.common.label.remove"));
				if("branch".equalsIgnoreCase(leafInputBean.getParent().getItemType())) {
					deleteReqAnchor.setTitle(leafInputBean.getI18nHelper().getText("synapserm.web.panel.title.req.remove.suite"));
				} else {
					deleteReqAnchor.setTitle(leafInputBean.getI18nHelper().getText("synapserm.web.panel.title.req.del"));
				}
				deleteReqAnchor.setActionClass("syn-inline-common-delete-dialog-trigger");
				deleteReqAnchor.setOnClick("");
				leaf.addAction("delReq", deleteReqAnchor);
			}
			
		}
		return leaf;
	}
	
	@Override
	public TreeBranch createRoot(ReqSuiteTreeRootInputBean branchInputBean) throws InvalidDataException {
		return null;
	}


	/**
	 * Builds the trunk under an existing root and copies all three of the root's keys, so trunk
	 * and root share an identity. The item id is "trunk-" followed by the root's key1; root key1
	 * "10001" gives "trunk-10001". There is no null check here, so a missing root fails instead of
	 * returning null. The node level is always "1".
	 */
	@Override
	public TreeTrunk createTrunk(ReqSuiteTreeTrunkInputBean branchInputBean) throws InvalidDataException {
		TreeTrunk trunk = null;
		trunk = TreeBuilder.createTrunk(branchInputBean.getTreeId(), branchInputBean.getTreeType(), branchInputBean.getCategory(), "trunk-"+branchInputBean.getRoot().getKey1(), branchInputBean.getRoot());
		trunk.setKey1(branchInputBean.getRoot().getKey1());
		trunk.setKey2(branchInputBean.getRoot().getKey2());
		trunk.setKey3(branchInputBean.getRoot().getKey3());
		trunk.setNodeLevel("1");
		trunk.setNameEditable(false);
		return trunk;
	}

	/**
	 * Adds one level of children under the given parent node, in the order the relations list
	 * gives them. A child that has children of its own becomes a node, and any other child becomes
	 * a leaf. For example, relation A with 2 children becomes a node and relation B with 0 becomes
	 * a leaf, and both are added to the same parent. Every child gets the input's node level
	 * unchanged. The project id comes from the parent's key3, not from the child issue.
	 */
	@Override
	public TreeNode createChildren(ReqSuiteTreeItemInputBean itemInputBean) throws InvalidDataException {
		
		if(itemInputBean.getParentNode() != null && itemInputBean.getRequirements() != null) {
			for(ReqRelationOutputBean requirement : itemInputBean.getRequirements()) {
				// The count is taken from the relation's child value, while the item is built from
				// the relation's child issue. Both are expected to refer to the same requirement.
				int childCount = itemInputBean.getRequirementService().getChildrenCount(requirement.getChild());
				if(childCount > 0) {
					// Node
					ReqSuiteTreeNodeInputBean treeNodeInputBean = new ReqSuiteTreeNodeInputBean();
					treeNodeInputBean.setTreeId(itemInputBean.getTreeId());
					treeNodeInputBean.setTreeType(itemInputBean.getTreeType());
					treeNodeInputBean.setCategory(itemInputBean.getCategory());
					treeNodeInputBean.setParent(itemInputBean.getParentNode());
					treeNodeInputBean.setRequirement(requirement.getChildIssue());
					treeNodeInputBean.setContextPath(itemInputBean.getContextPath());
					treeNodeInputBean.setNodeLevel(itemInputBean.getNodeLevel());
					treeNodeInputBean.setRequirementService(itemInputBean.getRequirementService());
					treeNodeInputBean.setI18nHelper(itemInputBean.getI18nHelper());
					treeNodeInputBean.setSynapseConfig(itemInputBean.getSynapseConfig());
					treeNodeInputBean.setProjectId(itemInputBean.getParentNode().getKey3());
					// Every input field is copied into a fresh node bean. createNode returns null
					// when the child issue is null, so a null can be added to the parent here.
					TreeNode node = this.createNode(treeNodeInputBean);
					itemInputBean.getParentNode().addTreeItem(node);
					
					// Filters affect only nodes: a node whose child issue fails the filters is
					// still shown but gets a pale background. Leaves are added without any filter
					// check.
					if(itemInputBean.getFilters() != null && itemInputBean.getFilters().size() > 0) {
						boolean isInFilterCriteria = PluginUtil.isFilterPassed(requirement.getChildIssue(), itemInputBean.getFilters());
						if(isInFilterCriteria == false) {
							node.setStyle("background-color:#FAFAFA;");
						}
					}
				} else {
					// Leaf
					ReqSuiteTreeLeafInputBean leafInputBean = new ReqSuiteTreeLeafInputBean();
					leafInputBean.setTreeId(itemInputBean.getTreeId());
					leafInputBean.setTreeType(itemInputBean.getTreeType());
					leafInputBean.setCategory(itemInputBean.getCategory());
					leafInputBean.setParent(itemInputBean.getParentNode());
					leafInputBean.setRequirement(requirement.getChildIssue());
					leafInputBean.setContextPath(itemInputBean.getContextPath());
					leafInputBean.setNodeLevel(itemInputBean.getNodeLevel());
					leafInputBean.setRequirementService(itemInputBean.getRequirementService());
					leafInputBean.setI18nHelper(itemInputBean.getI18nHelper());
					leafInputBean.setSynapseConfig(itemInputBean.getSynapseConfig());
					leafInputBean.setProjectId(itemInputBean.getParentNode().getKey3());
					// A leaf is built from the same copied inputs as a node, through createLeaf.
					TreeLeaf leaf = this.createLeaf(leafInputBean);
					itemInputBean.getParentNode().addTreeItem(leaf);
				}	
			}
		}
		
		// Returns the same parent object it received, now holding the added children. The result
		// is null when the input had no parent node.
		return itemInputBean.getParentNode();
	}

}
