/*
 * Turns requirement-tree panel events into parent-child link changes through RequirementService,
 * then builds the tree items sent back to the client with RequirementTreeHelper. The handlers read
 * ids from the item's key fields: key1 is the item's own issue (an issue key in leafAdded, a
 * numeric id elsewhere), key2 is the parent id, and key3 is the project id. A key1 or parent id of
 * 0 means the project's root level. getFilters turns the node's three filter strings into filter
 * items, which decide between the filtered and unfiltered child lookups during expansion and
 * paging. Service failures are logged at debug with the stack trace and at error with the message,
 * then rethrown as TreeInvalidDataException.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.NonOperationalEventReceiver;
import com.zalviria.synapse.core.tree.TreeBuilder;
import com.zalviria.synapse.core.tree.TreeInvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.RequirementStatisticsService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Stateless apart from the injected collaborators, so one instance can serve every event; each
 * handler rebuilds its answer from stored links rather than from earlier results.
 */
public class RequirementTreeEventReceiver extends NonOperationalEventReceiver {

	private static final Logger log = Logger.getLogger(RequirementTreeEventReceiver.class);
	/**
	 * These collaborators are passed unchanged into nearly every RequirementTreeHelper call, so
	 * each built item can carry statistics, permission checks and localized text.
	 */
	private final RequirementService requirementService;
	private final RequirementStatisticsService requirementStatisticsService;
	private final IssueManager issueManager;
	private final SynapseConfig synapseConfig;
	private final I18nHelper i18nHelper;
	private final PermissionUtil permissionUtil;

	public RequirementTreeEventReceiver(RequirementService requirementService, RequirementStatisticsService requirementStatisticsService,
			IssueManager issueManager, SynapseConfig synapseConfig, I18nHelper i18nHelper, 
			PermissionUtil permissionUtil) {
		// The same tree type and category strings are repeated in every helper call below, so
		// returned items match the tree this receiver is registered for.
		super("branch-n-leaves","requirement");
		this.requirementService = requirementService;
		this.issueManager = issueManager;
		this.synapseConfig = synapseConfig;
		this.i18nHelper = i18nHelper;
		this.requirementStatisticsService = requirementStatisticsService;
		this.permissionUtil = permissionUtil;
	}

	@Override
	public TreeLeaf leafAdded(TreeLeaf leaf) throws TreeInvalidDataException {
		try{
			TreeNode parentNode;
			TreeLeaf newLeaf;
			// key1 is looked up as an issue key ignoring case, and key2 is parsed as a numeric id;
			// a non-numeric key2 throws NumberFormatException, which the catch below does not
			// handle.
			Issue addingRequirement = issueManager.getIssueByKeyIgnoreCase(leaf.getKey1());
			Issue newParent = issueManager.getIssueObject(Long.valueOf(leaf.getKey2()));
			
			// The requirement is moved only when both issues resolve; with a missing parent
			// nothing is moved, but a leaf is still built for an existing requirement.
			if(addingRequirement!=null && newParent!=null){
				// A requirement cannot become its own parent; the localized error names its key.
				if(addingRequirement.getId().equals(newParent.getId()))
					throw new TreeInvalidDataException(i18nHelper.getText("synapse.project.panel.req.tree.error.same.parent", addingRequirement.getKey()));
				// The old link is dropped before the new one is added, so the requirement is not
				// left under both parents.
				Issue oldParent = requirementService.getParent(addingRequirement.getId());
				if(oldParent!=null)
					requirementService.removeChild(oldParent.getId(), addingRequirement.getId());
				requirementService.addChild(Long.valueOf(leaf.getKey2()), addingRequirement.getId());
				
			}
			
			if(addingRequirement==null)
				throw new TreeInvalidDataException("Requirement not found");
			// The parent is read back after the move, so the returned leaf hangs under the parent
			// actually stored and not the one the client asked for.
			Issue parent = requirementService.getParent(addingRequirement.getId());
			parentNode =RequirementTreeHelper.createRoot("branch-n-leaves", "requirement", parent, getContextPath(),Integer.valueOf(leaf.getNodeLevel()), requirementService, 
					requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
			newLeaf = RequirementTreeHelper.createLeaf(leaf.getTreeName(), "branch-n-leaves", "requirement", parentNode, addingRequirement, getContextPath(), Integer.valueOf(leaf.getNodeLevel()), 
					requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
		
			return newLeaf;
		}
		catch(InvalidDataException e){
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			throw new TreeInvalidDataException(e.getMessage());
		}
		
	}

	@Override
	public boolean leafUpdated(TreeLeaf leaf) throws TreeInvalidDataException {
		// Renaming or editing a leaf is not handled here; false is always returned.
		return false;
	}

	@Override
	public boolean leafDeleted(TreeLeaf leaf) throws TreeInvalidDataException {
		try {
			// Here both keys are numeric: key1 is the child id and key2 is the parent it is
			// unlinked from.
			requirementService.removeChild(Long.valueOf(leaf.getKey2()), Long.valueOf(leaf.getKey1()));
			Issue childIssue = issueManager.getIssueObject(Long.valueOf(leaf.getKey1()));
			if(childIssue!=null){
				// Only issues whose type is one of the configured Requirement types are put back
				// under id 0, the project root; any other issue is simply unlinked and left
				// without a parent.
				if(synapseConfig.getIssueTypeIds("Requirement").contains(childIssue.getIssueType().getId())){
					// Put the child to root again
					requirementService.addChild(0l, Long.valueOf(leaf.getKey1()));
				}
			}
			return true;
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			throw new TreeInvalidDataException(e.getMessage());
		}
	}
	
	@Override
	public TreeNode nodeLeavesRefreshed(TreeNode node) throws TreeInvalidDataException {
		// A refresh reuses the expansion logic and only adds the expanded flag; when expansion
		// yields null, null is passed straight through.
		TreeNode expandedNode = nodeExpanded(node);
		if(expandedNode != null)
			expandedNode.setNodeExpanded(true);
		return expandedNode;
		
	}

	@Override
	public TreeNode nodeAdded(TreeNode node) throws TreeInvalidDataException {
		// Adding a node is not handled here; null is always returned.
		return null;
		
	}
	
	@Override
	public boolean nodeDeleted(TreeNode node) throws TreeInvalidDataException {
		try {
			// The direct children are read before the parent issue is loaded. The deleted node's
			// own link to its parent is not changed by this method.
			List<Issue> children = requirementService.getChildren(Long.valueOf(node.getKey1()));
			Issue parent = issueManager.getIssueObject(Long.valueOf(node.getKey1()));
			removeChildren(parent, children);
			return true;
			
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			throw new TreeInvalidDataException(e.getMessage());
		}
	}
	
	/**
	 * Moves the whole subtree under parent to the project root, depth first. A child with children
	 * of its own is emptied recursively before it is detached, so every descendant ends up as a
	 * root requirement. Example: for A→B→C, deleting A calls removeChildren(B,[C]), so C moves to
	 * 0, and then B is unlinked from A and moved to 0.
	 */
	private void removeChildren(Issue parent, List<Issue> children) throws InvalidDataException {
		// Nothing is done for a missing parent or an empty child list; this also ends the
		// recursion at leaves.
		if(parent==null || children == null || children.size() == 0) return;
		for(Issue issue : children){
			List<Issue> allChilds = requirementService.getChildren(issue.getId());
			if(allChilds!=null && allChilds.size()>0){
				removeChildren(issue, allChilds);
				requirementService.removeChild(parent.getId(), issue.getId());
				requirementService.addChild(0l, issue.getId());
			}
			else{
				requirementService.removeChild(parent.getId(), issue.getId());
				requirementService.addChild(0l, issue.getId());
			}
		}	
		
	}

	@Override
	public boolean nodeUpdated(TreeNode node) throws TreeInvalidDataException {
		return false;		
	}

	@Override
	public TreeNode nodeExpanded(TreeNode node) throws TreeInvalidDataException {
		try{
		List<Issue> children = null;
		TreeNode currentNode = null;
		// filters is null when no filter string is set, and that null selects the unfiltered
		// getChildren branch below.
		List<TreeFilterItem> filters = getFilters(node);

		// A blank or non-numeric key1 throws NumberFormatException, which the catch at the end
		// turns into TreeInvalidDataException. At root level key3 must be a positive project id,
		// otherwise null is returned.
		if(Long.valueOf(node.getKey1()) == 0l){ // Root requirements of the project
			if(StringUtils.isNotBlank(node.getKey3()) && Long.valueOf(node.getKey3())>0){
				children = requirementService.getRootRequirements(Long.valueOf(node.getKey3()));
			}else
				return null;
			if(children!=null){
				// The root level has no issue, so a synthetic root with id "0" is built at level
				// -1, which places its children at level 0. Root children are fetched without
				// filters, but filters are still handed to createChildren.
				currentNode = RequirementTreeHelper.createSimpleRoot("branch-n-leaves", "requirement", "0", "0", node.getKey3(), "", getContextPath(),-1, requirementService, synapseConfig);
				RequirementTreeHelper.createChildren(node.getTreeName(), "branch-n-leaves", "requirement", currentNode, children, getContextPath(),0 ,requirementService,
						requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil, filters);
				return currentNode;
			}
			else
				return null;

			
		}else { // Get children of given object
			// With filters, the children come from the project-scoped filtered query using key3
			// and key1; without them, the plain child list of key1 is used.
			if(filters!=null)
				children = requirementService.getRequirements(Long.valueOf(node.getKey3()), Long.valueOf(node.getKey1()),filters);
			else
				children = requirementService.getChildren(Long.valueOf(node.getKey1()));
			if(children==null)
				return null;
			
			Issue parentIssue = issueManager.getIssueObject(Long.valueOf(node.getKey1()));
			if(parentIssue == null)
				return null;
			// The grandparent is looked up so the rebuilt node keeps its real parent; a top-level
			// requirement is instead built as a root itself.
			Issue parentToParentIssue = requirementService.getParent(parentIssue.getId());
			
			if(parentToParentIssue!=null){
				TreeNode parentToParentNode = RequirementTreeHelper.createRoot("branch-n-leaves", "requirement", parentToParentIssue, 
						getContextPath(),Integer.valueOf(node.getNodeLevel()), requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
				currentNode = RequirementTreeHelper.createNode(node.getTreeName(), "branch-n-leaves", "requirement", parentToParentNode, parentIssue,
						getContextPath(),Integer.valueOf(node.getNodeLevel()), requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
				
				// Children sit one level below the expanded node. For example, a node at level 2
				// gets children at level 3.
				RequirementTreeHelper.createChildren(node.getTreeName(), "branch-n-leaves", "requirement", currentNode, children, getContextPath(),Integer.valueOf(node.getNodeLevel())+1
						,requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil, filters);
				return currentNode;
			}
			else{
				currentNode = RequirementTreeHelper.createRoot("branch-n-leaves", "requirement", parentIssue, 
						getContextPath(),Integer.valueOf(node.getNodeLevel()), requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
				RequirementTreeHelper.createChildren(node.getTreeName(), "branch-n-leaves", "requirement", currentNode, children, getContextPath(),Integer.valueOf(node.getNodeLevel())+1
						,requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil, filters);
				return currentNode;
			}
		}
		}catch (NumberFormatException e){
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			throw new TreeInvalidDataException(e.getMessage());
		}catch(InvalidDataException e){
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			throw new TreeInvalidDataException(e.getMessage());
		}

	}
	
	@Override
	public TreeItem itemsReordered(String treeId, String sourceKey1, String targetKey1, boolean isSibling, String nl) throws TreeInvalidDataException {
		// A reorder without a source or target id is ignored and returns null.
		if(sourceKey1 == null || targetKey1 == null)
			return null;
		try{
			Long srcRequirementId = Long.valueOf(sourceKey1);
			Long tgtRequirementId = Long.valueOf(targetKey1);
			// A blank level string counts as level 0; a non-numeric one throws
			// NumberFormatException, which the catch below wraps.
			Integer nodeLevel = StringUtils.isBlank(nl)?0:Integer.valueOf(nl);
			
			Issue source = issueManager.getIssueObject(srcRequirementId);
			Issue target = issueManager.getIssueObject(tgtRequirementId);
			
			// The reorder is stored first, and only then is the child count read. That count
			// decides whether the source is returned as a leaf or as a node.
			requirementService.reorderRequirements(source, target, isSibling);
			int childCount = requirementService.getChildrenCount(srcRequirementId);
			
			// A source without children comes back as a leaf under its new stored parent. With no
			// parent, it goes under a project-root placeholder built from the source's project id.
			if(childCount == 0){
				Issue parentReq = requirementService.getParent(srcRequirementId);
				TreeNode root = null;
				if(parentReq != null){
					root = RequirementTreeHelper.createRoot("branch-n-leaves", "requirement", parentReq, getContextPath(), nodeLevel, requirementService, 
							requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
				}else{
					root = RequirementTreeHelper.createSimpleRoot("branch-n-leaves","requirement","0","0", String.valueOf(source.getProjectId()), "",  getContextPath(), 0, requirementService, synapseConfig);
					root.setNameEditable(false);
				}
				return RequirementTreeHelper.createLeaf(treeId, "branch-n-leaves", "requirement", root, source, getContextPath(), nodeLevel, requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
			}
			else{
				// As a sibling, the source shares the target's parent, so the target's parent
				// becomes the root of the returned node.
				if(isSibling){
					Issue parentReq = requirementService.getParent(tgtRequirementId);
					TreeNode root = null;
					if(parentReq != null){
						root = RequirementTreeHelper.createRoot("branch-n-leaves", "requirement", parentReq, getContextPath(), nodeLevel, requirementService, 
								requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
					}else{
						root = RequirementTreeHelper.createSimpleRoot("branch-n-leaves","requirement","0","0", String.valueOf(source.getProjectId()), "",  getContextPath(), 0, requirementService, synapseConfig);
						root.setNameEditable(false);
					}
					return RequirementTreeHelper.createNode(treeId, "branch-n-leaves", "requirement", root, source, getContextPath(), nodeLevel, 
							requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
				}else{
					// Otherwise the source was dropped onto the target, so the target itself is
					// the parent of the returned node.
					TreeNode root = null;
					if(target != null){
						root = RequirementTreeHelper.createRoot("branch-n-leaves", "requirement", target, getContextPath(), nodeLevel, requirementService, 
								requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
					}else{
						root = RequirementTreeHelper.createSimpleRoot("branch-n-leaves","requirement","0","0", String.valueOf(source.getProjectId()), "",  getContextPath(), 0, requirementService, synapseConfig);
					}
					return RequirementTreeHelper.createNode(treeId, "branch-n-leaves", "requirement", root, source, getContextPath(), nodeLevel, 
							requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
				}
			}
			
		}catch (NumberFormatException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			throw new TreeInvalidDataException(e.getMessage());
		}catch(InvalidDataException e){
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			throw new TreeInvalidDataException(e.getMessage());
		}
	}
	
	@Override
	public TreeNode nodeRefreshed(TreeNode node) throws TreeInvalidDataException {
		try{
			TreeNode root = null;
			// For a real requirement (key1 > 0) the parent is built one level above the node. For
			// example, a node at level 3 gets a parent at level 2. Ids of 0 or less fall back to
			// the project root placeholder, whose name cannot be edited.
			if(Long.valueOf(node.getKey1()) > 0){
				Issue parentReq = requirementService.getParent(Long.valueOf(node.getKey1()));
				if(parentReq != null){
					root = RequirementTreeHelper.createRoot("branch-n-leaves", "requirement", parentReq, getContextPath(), Integer.valueOf(node.getNodeLevel())-1, 
							requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
				}else{
					root = RequirementTreeHelper.createSimpleRoot("branch-n-leaves","requirement","0","0", node.getKey3(),"", getContextPath(), 0, requirementService, synapseConfig);
				}
			}else{
				root = RequirementTreeHelper.createSimpleRoot("branch-n-leaves","requirement","0","0", node.getKey3(),"", getContextPath(), 0, requirementService, synapseConfig);
				root.setNameEditable(false);
			}
			
			// The refreshed node is rebuilt from the stored issue and marked expanded, so the
			// client keeps it open.
			Issue refreshingNode = issueManager.getIssueObject(Long.valueOf(node.getKey1()));
			TreeNode expandedNode = RequirementTreeHelper.createNode(node.getTreeName(), "branch-n-leaves", "requirement", root, refreshingNode, getContextPath(), 
					Integer.valueOf(node.getNodeLevel()),requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
			
			if(expandedNode != null)
				expandedNode.setNodeExpanded(true);
			return expandedNode;
		}catch (NumberFormatException e){
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			// A malformed id is reported with a localized refresh message instead of the raw parse
			// error.
			throw new TreeInvalidDataException(i18nHelper.getText("synapse.requirement.error.refresh"));
		}catch (InvalidDataException e){
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			throw new TreeInvalidDataException(e.getMessage());
		}
	}

	@Override
	public TreeItem itemRefreshed(TreeItem treeItem) throws TreeInvalidDataException {
		try{
		// null tells the caller that the item's issue no longer exists.
		Issue currentTreeItem = issueManager.getIssueObject(Long.valueOf(treeItem.getKey1()));
		if(currentTreeItem == null)
			return null;
		
		Issue parentIssue = requirementService.getParent(Long.valueOf(treeItem.getKey1()));
		// An item with no parent is rebuilt at level 1 under a generic "node-0" root. It becomes a
		// node if it has children and a leaf otherwise.
		if(parentIssue == null){
			int childCount = requirementService.getChildrenCount(Long.valueOf(treeItem.getKey1()));
			if(childCount > 0){
				TreeNode parent = TreeBuilder.createRoot("branch-n-leaves", treeItem.getCategory(), "node-0");
				return RequirementTreeHelper.createNode(treeItem.getTreeName(), "branch-n-leaves", treeItem.getCategory(), parent, currentTreeItem, getContextPath(), 
						1, requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
			}
			else{
				TreeNode parent = TreeBuilder.createRoot("branch-n-leaves", treeItem.getCategory(), "node-0");
				return RequirementTreeHelper.createLeaf(treeItem.getTreeName(), "branch-n-leaves", treeItem.getCategory(), parent, currentTreeItem, getContextPath(),
						1, requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
			}
		}
		else{
			int childCount = requirementService.getChildrenCount(Long.valueOf(treeItem.getKey1()));
			if(childCount > 0){
				// An item with a parent gets that parent built one level above its own, and the
				// node-or-leaf choice is again made by child count.
				TreeNode parent = RequirementTreeHelper.createRoot("branch-n-leaves", treeItem.getCategory(), parentIssue, getContextPath(), 
						Integer.valueOf(treeItem.getNodeLevel())-1,requirementService, requirementStatisticsService, synapseConfig,  i18nHelper, permissionUtil);
				return RequirementTreeHelper.createNode(treeItem.getTreeName(), "branch-n-leaves", treeItem.getCategory(), parent, currentTreeItem, getContextPath(), 
						Integer.valueOf(treeItem.getNodeLevel()), requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
			}
			else{
				TreeNode parent = RequirementTreeHelper.createRoot("branch-n-leaves", treeItem.getCategory(), parentIssue, getContextPath(),
						Integer.valueOf(treeItem.getNodeLevel())-1, requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
				return RequirementTreeHelper.createLeaf(treeItem.getTreeName(), "branch-n-leaves", treeItem.getCategory(), parent, currentTreeItem, getContextPath(),
						Integer.valueOf(treeItem.getNodeLevel()), requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
			}
		}
		}
		catch(Exception e){
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			throw new TreeInvalidDataException(e.getMessage());
		}
	}

	@Override
	public TreeNode loadNodeItems(TreeNode treeNode, int startIndex,
			int numberOfRecords) throws TreeInvalidDataException {
		
		try {
			List<Issue> allReqIssues = null;
			List<TreeFilterItem> filters = getFilters(treeNode);
			// Loads all top-level requirements (parent 0) of project key3 that match the filters;
			// a page is then cut from this list.
			allReqIssues = requirementService.getRequirements(Long.valueOf(treeNode.getKey3()), 0l, filters);

			// The total is kept before paging, so the client learns how many root items exist
			// across all pages.
			int rootChildCount = allReqIssues.size();

			List<Issue> extract = null;
			// The start is clamped to the list size, and the end is capped at the size. Example:
			// 25 items, start 20 and count 10 give subList(20, 25), which is 5 items. A start of
			// 40 becomes 25 and yields an empty page.
			int startRecord = Math.min(startIndex, allReqIssues.size());
			int endIndex = startRecord+numberOfRecords;
			if(endIndex < allReqIssues.size()){
				extract = allReqIssues.subList(startRecord, endIndex);
			}
			else{
				extract = allReqIssues.subList(startRecord, allReqIssues.size());
			}


			int nodeLevel =  Integer.valueOf(treeNode.getNodeLevel());

			if(extract!=null && extract.size()>0){
				for(Issue requirement: extract){
					int childCount = requirementService.getChildrenCount(requirement.getId());

					// Each paged requirement gets its own parent lookup; without a parent it is
					// placed under the project root placeholder.
					Issue parentIssue = requirementService.getParent(requirement.getId());

					TreeNode parent = null; 
					if(parentIssue != null){
						parent = RequirementTreeHelper.createRoot("branch-n-leaves", treeNode.getCategory(),parentIssue, 
								getContextPath(), nodeLevel, requirementService, requirementStatisticsService,
								synapseConfig, i18nHelper, permissionUtil);
					}else
						parent = RequirementTreeHelper.createSimpleRoot("branch-n-leaves","requirement","0","0",
								treeNode.getKey3(), "", getContextPath(), 0, requirementService, synapseConfig);

					if(childCount>0){
						TreeNode node = RequirementTreeHelper.createNode(treeNode.getTreeName(), "branch-n-leaves", treeNode.getCategory(),parent, requirement, getContextPath(), nodeLevel+1, requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
						// A requirement with children that does not itself pass the filters is
						// still listed but given a lighter background. Leaves get no such marking.
						boolean isInFilterCriteria = PluginUtil.isFilterPassed(requirement, filters);
						if(!isInFilterCriteria)
							node.setStyle("background-color:#FAFAFA;");
						treeNode.addTreeItem(node);
					}else{
						TreeLeaf leaf = RequirementTreeHelper.createLeaf(treeNode.getTreeName(), "branch-n-leaves", treeNode.getCategory(), parent, requirement, getContextPath(), nodeLevel + 1, requirementService, requirementStatisticsService, synapseConfig, i18nHelper, permissionUtil);
						treeNode.addTreeItem(leaf);
					}
				}
				// The total is set only when the page is non-empty, so a page past the end returns
				// the node with its child count unchanged.
				treeNode.setChildCount(rootChildCount);


			}
			return treeNode;
		} catch (InvalidDataException e){
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			throw new TreeInvalidDataException(e.getMessage());
		}
		
	}
	
	/**
	 * Each of the three filter strings is a comma-separated list mapped to one key: item1 to
	 * sprint, item2 to fixVersion and item3 to component. Values are trimmed, so "S1, S2" gives
	 * two sprint filters with values "S1" and "S2". An empty segment, as in "a,,b", still yields a
	 * filter item with an empty value.
	 */
	private List<TreeFilterItem> getFilters(TreeNode treeNode){
		List<TreeFilterItem> filters = new ArrayList<TreeFilterItem>();
		if(StringUtils.isNotBlank(treeNode.getFilterItem1())){
			String[] filterValues = treeNode.getFilterItem1().split(",");
			for(String value: filterValues){
				TreeFilterItem filter = new TreeFilterItem();
				filter.setKey("sprint");
				filter.setValue(value.trim());
				filters.add(filter);
			}
		}

		if(StringUtils.isNotBlank(treeNode.getFilterItem2())){
			String[] filterValues = treeNode.getFilterItem2().split(",");
			for(String value: filterValues){
				TreeFilterItem filter = new TreeFilterItem();
				filter.setKey("fixVersion");
				filter.setValue(value.trim());
				filters.add(filter);
			}
		}

		if(StringUtils.isNotBlank(treeNode.getFilterItem3())){
			String[] filterValues = treeNode.getFilterItem3().split(",");
			for(String value: filterValues){
				TreeFilterItem filter = new TreeFilterItem();
				filter.setKey("component");
				filter.setValue(value.trim());
				filters.add(filter);
			}
		}

		// null rather than an empty list is returned when nothing is set, because callers test for
		// null to choose their unfiltered path.
		if(filters.size() == 0)
			return null;

		return filters;
	}
	
}
