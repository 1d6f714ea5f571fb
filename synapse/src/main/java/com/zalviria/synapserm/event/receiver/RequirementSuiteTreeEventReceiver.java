/*
 * Maps user actions on a requirement tree onto the requirement and suite services. In this tree,
 * requirement suites appear as branches and requirement issues appear as nodes or leaves. Each
 * callback reads ids from the incoming item's keys: key1 for the item itself, key2 for a target
 * parent, key3 for the project. Where the event is a move, add or delete, it changes parent or
 * suite links, then returns newly built tree items. Items are built by filling an input bean and
 * handing it to RequirementTreeHelper. The refresh callbacks reuse the expand callbacks, and
 * service InvalidDataExceptions are logged and rethrown as TreeInvalidDataException.
 */
package com.zalviria.synapserm.event.receiver;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.NonOperationalEventReceiver;
import com.zalviria.synapse.core.tree.TreeInvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeBranch;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.core.tree.bean.TreeRoot;
import com.zalviria.synapse.core.tree.bean.TreeTrunk;
import com.zalviria.synapse.core.util.PermissionUtil;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteMemberOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeBranchInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeItemInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeLeafInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeNodeInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeRootInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeTrunkInputBean;
import com.zalviria.synapserm.constant.PluginConstant;
import com.zalviria.synapserm.enums.ReqSuiteStateEnum;
import com.zalviria.synapserm.helper.RequirementTreeHelper;
import com.zalviria.synapserm.service.RequirementService;
import com.zalviria.synapserm.service.RequirementSuiteService;
import com.zalviria.synapserm.util.PluginUtil;
import com.zalviria.synapserm.web.panel.RequirementSuiteHelper;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no mutable state: every field is final and set once in the constructor, so each callback
 * works only from its argument and the services. Several callbacks do nothing and answer with null
 * or false (leafUpdated, nodeAdded, nodeRefreshed), and that value is what the tree layer receives
 * as the result of the event.
 */
public class RequirementSuiteTreeEventReceiver extends NonOperationalEventReceiver {
    
    /**
     * Each catch block logs the full stack trace at debug level and only the message at error
     * level, then rethrows it as TreeInvalidDataException or, in nodeUpdated, answers false.
     */
    private static final Logger log = Logger.getLogger(RequirementSuiteTreeEventReceiver.class);
    
    /**
     * Parent-child links between requirements are read and changed through this service
     * (getParent, getChildren, addChild, removeChild, removeDefaultParent, reorderRequirements),
     * and it is also handed to most node and leaf input beans.
     */
    private final RequirementService requirementService;
    /**
     * Suite data goes through this service: suite lookup, membership reads and changes, creation,
     * renaming and deletion; branch input beans receive it as well.
     */
    private final RequirementSuiteService requirementSuiteService;
    /**
     * Resolves requirement issues by numeric id, or by key ignoring case in leafAdded; a null
     * result is how leafAdded and itemsReordered tell a suite id apart from an issue id.
     */
    private final IssueManager issueManager;
    /**
     * Used only by the two page loaders and branchAdded to turn key3 into a project, by numeric id
     * or, in branchAdded, also by project key.
     */
    private final ProjectManager projectManager;
    /**
     * Supplies the localized texts of the rejection messages in leafAdded and is passed into most
     * input beans.
     */
    private final I18nHelper i18nHelper;
    /**
     * Read for the issue type ids configured under "Requirement", which decide whether leafAdded
     * accepts an issue, and passed on through input beans.
     */
    private final SynapseConfig synapseConfig;
    /**
     * Not called here; only handed to the item input beans that nodeExpanded uses for child
     * creation.
     */
    private final PermissionUtil permissionUtil;
    /**
     * Builds every tree item this class returns: roots, trunks, branches, nodes and leaves.
     */
    private final RequirementTreeHelper requirementTreeHelper;
    
    public RequirementSuiteTreeEventReceiver(final RequirementService requirementService, 
            final RequirementSuiteService requirementSuiteService,
            final IssueManager issueManager, final I18nHelper i18nHelper, 
            final ProjectManager projectManager, final SynapseConfig synapseConfig,
            final PermissionUtil permissionUtil,
            final RequirementTreeHelper requirementTreeHelper) {
        // The tree type and category given to the superclass are the same literals written
        // directly into many input beans below, while other beans copy them from the incoming
        // item, so the literals have to be changed together.
        super("branch-n-leaves", "requirement-suite-tree");
        this.requirementService = requirementService;
        this.requirementSuiteService = requirementSuiteService;
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.i18nHelper = i18nHelper;
        this.synapseConfig = synapseConfig;
        this.permissionUtil = permissionUtil;
        this.requirementTreeHelper = requirementTreeHelper;
    }

    /**
     * 1. Get the old parent of the new child.
     * 2. Check and remove the new child from the old parent.
     * 3. Add child to the new parent requirement, or to the suite when there is no parent requirement.
     * 4. Create the parent node (or branch) in the Tree
     * 5. Create new leaf in the Tree
     */
    @Override
    public TreeLeaf leafAdded(TreeLeaf leaf) throws TreeInvalidDataException {
        // Here key1 holds an issue key, resolved without regard to case, while key2 is parsed as a
        // numeric id. A non-numeric key2 raises NumberFormatException, which lies outside the
        // InvalidDataException catch and so reaches the caller unconverted.
        try {
            Issue addingRequirement = issueManager.getIssueByKeyIgnoreCase(leaf.getKey1()); // Requirement Issue
            // key2 names either a requirement issue or a suite: when no issue has that id,
            // newParent is null and the suite path in the outer else runs with key2 read as a
            // suite id.
            Issue newParent = issueManager.getIssueObject(Long.valueOf(leaf.getKey2())); // Parent Requirement Issue
            
            /**
             * If adding requirement is null i.e. the adding issue doesnt exists
             * then return null. If target parent is null, the requirement is added to a suite.
             */
            if(addingRequirement==null){
                // No relation is touched when the dragged key matches no issue.
                return null;
            }
            
            // Only issues whose type id is among the ids configured for "Requirement" may be
            // attached; any other type is rejected with the invalid-issue-key message carrying the
            // issue key, before any relation changes.
            List<String> requirementIds = synapseConfig.getIssueTypeIds("Requirement");
            
            if (!requirementIds.contains(addingRequirement.getIssueType().getId())) {
                throw new TreeInvalidDataException(i18nHelper.getText("errormessage.validation.invalid.issuekey", addingRequirement.getKey()));
            }
            
            if (newParent!=null) {
                // A requirement dropped onto itself is rejected with the same-parent message
                // instead of being made its own child.
                if (!addingRequirement.getId().equals(newParent.getId())) {
                    // The current placement is removed before addChild so the requirement is
                    // detached from its old place first; if it has no requirement parent, its
                    // suite membership in project key3 is removed instead.
                    ReqRelationOutputBean oldParent = requirementService.getParent(addingRequirement.getId());
                    
                    // Check if old parent is null. If yes then check the requirement suites.
                    if (oldParent!=null) {
                        //Check if old parent is default parent.
                        if (oldParent.getParent()==0L)  {
                            // A stored parent id of 0 marks a default, top-level relation rather
                            // than a real parent issue, so it is cleared through
                            // removeDefaultParent instead of calling removeChild with parent id 0.
                            requirementService.removeDefaultParent(addingRequirement.getId());
                        } else {
                            requirementService.removeChild(oldParent.getParent(), addingRequirement.getId());
                        }
                    } else {
                        // check requirement suites.
                        String projectIdValue = leaf.getKey3();
                        // A blank key3 skips the suite lookup, since the project id is needed to
                        // find the membership; non-blank text that is not a number throws
                        // NumberFormatException here.
                        if(StringUtils.isNotBlank(projectIdValue)){
                            Long projectId = Long.valueOf(projectIdValue);
                            ReqSuiteMemberOutputBean parentSuite = requirementSuiteService.getParent(addingRequirement.getId(), projectId); 
                            if (parentSuite!=null) {
                                // The relation is deleted by the suite id from the membership
                                // record found for this project and the requirement id.
                                requirementSuiteService.deleteRelation(parentSuite.getReqSuiteOutputBean().getId(), addingRequirement.getId());
                            }
                        }
                    }
                    
                    //Get children if any that are under the parent that is going to be adding a new child.
                    Collection<ReqRelationOutputBean> children = requirementService.getChildren(newParent.getId());
                    
                    // Children were read before this call, so the list holds only the earlier
                    // siblings: with existing children A and B, the list is [A, B] and B's id
                    // becomes the reference handed to reorderRequirements together with the
                    // sibling flag.
                    requirementService.addChild(newParent.getId(), newParent.getProjectId(), addingRequirement.getId(), addingRequirement.getProjectId());
                    
                    // With no earlier children the new child is the only one, so no reorder is
                    // made.
                    if(children!=null && children.size()>0){
                        ReqRelationOutputBean lastChild = ((List<ReqRelationOutputBean>) children).get(children.size()-1);
                        requirementService.reorderRequirements(addingRequirement.getId(), lastChild.getChild(), true); // Reorder as sibling of the last child.
                    }
                    
                    // The returned leaf needs a parent item; it is rebuilt as a simple node from
                    // the new parent's id and summary, with parent issue id "0" and the project
                    // from key3, without loading that parent's other children.
                    ReqSuiteTreeNodeInputBean nodeInputBean = new ReqSuiteTreeNodeInputBean();
                    nodeInputBean.setTreeId(leaf.getTreeName());
                    nodeInputBean.setTreeType("branch-n-leaves");
                    nodeInputBean.setCategory("requirement-suite-tree");
                    nodeInputBean.setIssueId(String.valueOf(newParent.getId()));
                    nodeInputBean.setParentIssueId("0");
                    nodeInputBean.setProjectId(leaf.getKey3());
                    nodeInputBean.setName(newParent.getSummary());
                    nodeInputBean.setContextPath(getContextPath());
                    nodeInputBean.setI18nHelper(i18nHelper);
                    
                    TreeNode parentNode = requirementTreeHelper.createSimpleNode(nodeInputBean);
                    
                    // The leaf carries the requirement issue itself, keeps the incoming leaf's
                    // node level parsed from its text form, and takes its project id from key3.
                    ReqSuiteTreeLeafInputBean leafInputBean = new ReqSuiteTreeLeafInputBean();
                    leafInputBean.setTreeId(leaf.getTreeName());
                    leafInputBean.setTreeType("branch-n-leaves");
                    leafInputBean.setCategory("requirement-suite-tree");
                    leafInputBean.setParent(parentNode);
                    leafInputBean.setRequirement(addingRequirement);
                    leafInputBean.setContextPath(getContextPath());
                    leafInputBean.setNodeLevel(Integer.valueOf(leaf.getNodeLevel()));
                    leafInputBean.setRequirementService(requirementService);
                    leafInputBean.setI18nHelper(i18nHelper);
                    leafInputBean.setSynapseConfig(synapseConfig);
                    leafInputBean.setProjectId(leaf.getKey3());
                    
                    return requirementTreeHelper.createLeaf(leafInputBean);
                    
                } else {
                    throw new TreeInvalidDataException(i18nHelper.getText("synapserm.project.panel.req.tree.error.same.parent", addingRequirement.getKey()));
                }
            } else {
                // Suite path, reached when key2 matched no issue. The old requirement parent is
                // cleared as in the requirement path; if there is none, suite membership is
                // searched in the requirement's own project rather than in key3.
                ReqRelationOutputBean oldParent = requirementService.getParent(addingRequirement.getId());
                
                /**
                 * check to remove default parent.
                 * Otherwise, if the requirement belongs to a requirement suite,
                 * delete that suite relation.
                 */
                if(oldParent!=null){
                    if (oldParent.getParent()==0L) {
                        requirementService.removeDefaultParent(addingRequirement.getId());
                    } else {
                        requirementService.removeChild(oldParent.getParent(), addingRequirement.getId());
                    }
                } else {
                    ReqSuiteMemberOutputBean oldParentSuite = requirementSuiteService.getParent(addingRequirement.getId(), addingRequirement.getProjectId()); 
                    if (oldParentSuite!=null) {
                        // When the requirement already belongs to a suite, its default parent is
                        // cleared as well before the suite relation is deleted, so both kinds of
                        // placement are dropped before the new membership is added.
                        requirementService.removeDefaultParent(addingRequirement.getId());
                        requirementSuiteService.deleteRelation(oldParentSuite.getReqSuiteOutputBean().getId(), addingRequirement.getId());
                    }
                }
                
                // key2 is reread as an Integer suite id; a value that fits a long but not an int,
                // such as 3000000000, throws NumberFormatException here.
                Integer newParentId = Integer.valueOf(leaf.getKey2());
                // Membership is recorded against the requirement's own project id, not key3.
                requirementSuiteService.addRequirementMember(newParentId, addingRequirement.getId(), addingRequirement.getProjectId());
                
                // The parent returned with the leaf is a branch for the target suite, one level
                // above the leaf: an incoming leaf at level 3 gives a branch at level 2. Only the
                // suite id and project are set; parent id and name are left empty.
                ReqSuiteTreeBranchInputBean branchInputBean = new ReqSuiteTreeBranchInputBean();
                branchInputBean.setTreeId(leaf.getTreeName());
                branchInputBean.setTreeType("branch-n-leaves");
                branchInputBean.setCategory("requirement-suite-tree");
                branchInputBean.setSuiteId(String.valueOf(newParentId));
                branchInputBean.setParentId(StringUtils.EMPTY);
                branchInputBean.setProjectId(String.valueOf(leaf.getKey3()));
                branchInputBean.setName(StringUtils.EMPTY);
                branchInputBean.setContextPath(getContextPath());
                branchInputBean.setNodeLevel(Integer.valueOf(leaf.getNodeLevel())-1);
                
                TreeBranch parentNode = requirementTreeHelper.createSimpleBranch(branchInputBean);
                
                // Unlike the requirement path, no project id is set on this leaf input bean.
                ReqSuiteTreeLeafInputBean leafInputBean = new ReqSuiteTreeLeafInputBean();
                leafInputBean.setTreeId(leaf.getTreeName());
                leafInputBean.setTreeType("branch-n-leaves");
                leafInputBean.setCategory("requirement-suite-tree");
                leafInputBean.setParent(parentNode);
                leafInputBean.setRequirement(addingRequirement);
                leafInputBean.setContextPath(getContextPath());
                leafInputBean.setNodeLevel(Integer.valueOf(leaf.getNodeLevel()));
                leafInputBean.setRequirementService(requirementService);
                leafInputBean.setI18nHelper(i18nHelper);
                leafInputBean.setSynapseConfig(synapseConfig);
                
                return requirementTreeHelper.createLeaf(leafInputBean);
            }
            
        } catch (InvalidDataException e) {
            // Any InvalidDataException from the block is logged and rethrown as
            // TreeInvalidDataException with the same message, which is how the tree layer learns
            // the action was refused.
            log.debug(e.getMessage(),e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }
    }

    /**
     * Leaf edits are not handled: false is returned and no service is called.
     */
    @Override
    public boolean leafUpdated(TreeLeaf leaf) throws TreeInvalidDataException {
        return false;
    }

    /**
     * Detaches a requirement from its suite or parent requirement, then reorders it against the
     * project's root requirements. Here key1 is parsed as a numeric issue id, unlike leafAdded,
     * and key3 as the project id; non-numeric text in either throws NumberFormatException, which
     * is not converted.
     */
    @Override
    public boolean leafDeleted(TreeLeaf leaf) throws TreeInvalidDataException {
        try {
            Long childId = Long.valueOf(leaf.getKey1());
            // Long.valueOf returns a value or throws, so only the positive test filters here: an
            // id of 0 or below skips all work and the method still answers true.
            if (childId!=null && childId>0L) {
                // The root requirements are read before any relation is removed, without filters;
                // the last of them later serves as the reorder reference.
                Collection<ReqRelationOutputBean> rootReqs = requirementService.getRootRequirements(Long.valueOf(leaf.getKey3()), null);
                boolean deleteSuccess = false;
                // Suite membership is checked first; the requirement parent is only looked at when
                // the requirement belongs to no suite in project key3.
                ReqSuiteMemberOutputBean parentMember = requirementSuiteService.getParent(childId, Long.valueOf(leaf.getKey3()));
                if (parentMember!=null) {
                    requirementSuiteService.deleteRelation(parentMember.getReqSuiteOutputBean().getId(), childId);
                    deleteSuccess = true;
                } else {
                    ReqRelationOutputBean parent = requirementService.getParent(childId);
                    if (parent!=null) {
                        // removeChild receives whatever parent id is stored in the relation.
                        requirementService.removeChild(parent.getParent(), childId);
                        deleteSuccess = true;
                    }
                }
                
                // Reordering runs only when a link was actually removed and the root list is
                // non-empty: with roots [R1, R2, R3], the detached requirement is reordered with
                // R3's id and the sibling flag set.
                if (deleteSuccess && rootReqs!=null && rootReqs.size()>0) {
                    ReqRelationOutputBean lastReq = ((List<ReqRelationOutputBean>) rootReqs).get(rootReqs.size()-1);
                    requirementService.reorderRequirements(childId, lastReq.getChild(), true);
                }
            }
            // true is returned whether or not any link was found and removed.
            return true;
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(),e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }
    }

    /**
     * Refresh rebuilds the node through nodeExpanded and flags it expanded; a null from
     * nodeExpanded, such as when no children collection is returned, is passed through unchanged.
     */
    @Override
    public TreeNode nodeLeavesRefreshed(TreeNode node) throws TreeInvalidDataException {
        TreeNode expandedNode = this.nodeExpanded(node);
        if(expandedNode!=null)expandedNode.setNodeExpanded(true);
        return expandedNode;
    }

    /**
     * Suites follow the same pattern: branchExpanded rebuilds the branch with its members, and the
     * result is flagged expanded unless it is null.
     */
    @Override
    public TreeBranch branchLeavesRefreshed(TreeBranch branch) throws TreeInvalidDataException {
        TreeBranch treeBranch = this.branchExpanded(branch);
        if(treeBranch!=null)treeBranch.setNodeExpanded(true);
        return treeBranch;
    }

    /**
     * Adding a node is not handled: null is returned and no service is called.
     */
    @Override
    public TreeNode nodeAdded(TreeNode node) throws TreeInvalidDataException {
        return null;
    }

    /**
     * key1 is the requirement id and key2 its parent id, both parsed as longs. If no issue has the
     * key1 id, nothing is removed and true is still returned.
     */
    @Override
    public boolean nodeDeleted(TreeNode node) throws TreeInvalidDataException {
        try {
            Long currentReqId = Long.valueOf(node.getKey1());
            
            Issue currentReq = issueManager.getIssueObject(currentReqId);
            
            if (currentReq!=null) {
                Long parentReqId = Long.valueOf(node.getKey2());
                ReqRelationOutputBean parentReqRelation = requirementService.getParent(currentReqId);
                
                // Only a stored parent greater than 0 counts as a real parent, and the removal
                // then uses key2 from the node rather than the stored id. A missing relation or a
                // default parent of 0 falls through to removing the requirement's suite membership
                // in its own project.
                if (parentReqRelation!=null && parentReqRelation.getParent()>0L) {
                    requirementService.removeChild(parentReqId, currentReqId);
                } else {
                    ReqSuiteMemberOutputBean parentMember = requirementSuiteService.getParent(currentReqId, currentReq.getProjectId());
                    if (parentMember!=null) {
                        requirementSuiteService.deleteRelation(parentMember.getReqSuiteOutputBean().getId(), currentReqId);
                    }
                }
            }
            return true;
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(),e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }
    }

    /**
     * Renames the suite whose id is in key1 to the node's name and sets its state to ENABLED. The
     * InvalidDataException catch comes before the general one, so service rejections still reach
     * the tree as TreeInvalidDataException, while any other exception, including
     * NumberFormatException from a non-numeric key1, is logged and reported as false.
     */
    @Override
    public boolean nodeUpdated(TreeNode node) throws TreeInvalidDataException {
        try {
            requirementSuiteService.editSubTestSuite(Integer.parseInt(node.getKey1()), node.getName(), ReqSuiteStateEnum.ENABLED);
            return true;
        } catch(InvalidDataException e) {
            log.debug(e.getMessage(),e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        } catch(Exception e) {
            log.debug(e.getMessage(),e);
            log.error(e.getMessage());
            return false;
        }
    }

    /**
     * Builds the expanded node and its direct children. key1 selects the case: 0 is the
     * project-level node listing root requirements of project key3, and any other value is a
     * requirement id whose children are loaded. A null children collection makes the method answer
     * null, while an empty collection still yields the node with no children.
     */
    @Override
    public TreeNode nodeExpanded(TreeNode node) throws TreeInvalidDataException {
    	TreeNode currentNode = null;
        try {
            
            // Filters come from the incoming node; a null result selects the unfiltered child
            // query in the requirement case.
            List<TreeFilterItem> filters = PluginUtil.getFilters(node);
            Collection<ReqRelationOutputBean> children = null;
            
            // The comparison unboxes, so it tests the numeric value: "0" and "00" both select the
            // project-level case, and non-numeric text throws NumberFormatException, caught below.
            if(Long.valueOf(node.getKey1())==0L){
                // A blank, zero or negative project id in key3 gives null without building
                // anything.
                if (StringUtils.isNotBlank(node.getKey3()) && Long.valueOf(node.getKey3())>0L) {
                    children = requirementService.getRootRequirements(Long.valueOf(node.getKey3()), filters);
                    
                    if (children==null) {
                        return currentNode;
                    }
                    
                    // The project-level node is rebuilt from the incoming node's own fields and
                    // level, with issue id from key1 and parent issue id "0".
                    ReqSuiteTreeNodeInputBean nodeInputBean = new ReqSuiteTreeNodeInputBean();
                    nodeInputBean.setTreeId(node.getTreeName());
                    nodeInputBean.setTreeType("branch-n-leaves");
                    nodeInputBean.setCategory("requirement-suite-tree");
                    nodeInputBean.setIssueId(String.valueOf(node.getKey1()));
                    nodeInputBean.setParentIssueId("0");
                    nodeInputBean.setProjectId(node.getKey3());
                    nodeInputBean.setName(node.getName());
                    nodeInputBean.setContextPath(getContextPath());
                    nodeInputBean.setI18nHelper(i18nHelper);
                    nodeInputBean.setNodeLevel(Integer.valueOf(node.getNodeLevel()));

                    currentNode = requirementTreeHelper.createSimpleNode(nodeInputBean);
                    
                    // Children sit one level below the expanded node, so a node at level 2 gets
                    // children at level 3; the filters travel with the requirement list.
                    ReqSuiteTreeItemInputBean itemInputBean = new ReqSuiteTreeItemInputBean();
                    itemInputBean.setTreeId(node.getTreeName());
                    itemInputBean.setTreeType("branch-n-leaves");
                    itemInputBean.setCategory("requirement-suite-tree");
                    itemInputBean.setParentNode(currentNode);
                    itemInputBean.setRequirements(children);
                    itemInputBean.setContextPath(getContextPath());
                    itemInputBean.setNodeLevel(Integer.valueOf(node.getNodeLevel())+1);
                    itemInputBean.setRequirementService(requirementService);
                    itemInputBean.setI18nHelper(i18nHelper);
                    itemInputBean.setSynapseConfig(synapseConfig);
                    itemInputBean.setPermissionUtil(permissionUtil);
                    itemInputBean.setFilters(filters);
                    
                    // The helper's return value is not kept; the method returns currentNode, the
                    // item handed to the helper as parent node.
                    requirementTreeHelper.createChildren(itemInputBean);
                    
                    return currentNode;
                } else {
                    return currentNode;
                }
            } else {
                // With filters, children are queried within project key3; without them, only by
                // the parent requirement id in key1.
                if (filters!=null) {
                    children = requirementService.getChildrenFiltered(Long.valueOf(node.getKey3()), Long.valueOf(node.getKey1()), filters);
                } else {
                    children = requirementService.getChildren(Long.valueOf(node.getKey1()));
                }
                
                if (children==null) {
                    return currentNode;
                }
                
                // The expanded requirement's own parent link decides how the node is rebuilt: with
                // a link, as a full node from the issue; without one, as a simple node from the
                // incoming fields.
                Issue parentIssue = issueManager.getIssueObject(Long.valueOf(node.getKey1()));
                ReqRelationOutputBean parentToParentIssue = requirementService.getParent(parentIssue.getId());
                
                if (parentToParentIssue!=null) {
                    ReqSuiteTreeNodeInputBean parentNodeInputBean = new ReqSuiteTreeNodeInputBean();
                    parentNodeInputBean.setTreeId(node.getTreeName());
                    parentNodeInputBean.setTreeType("branch-n-leaves");
                    parentNodeInputBean.setCategory("requirement-suite-tree");
                    parentNodeInputBean.setIssueId(String.valueOf(node.getKey1()));
                    parentNodeInputBean.setParentIssueId("0");
                    parentNodeInputBean.setProjectId(node.getKey3());
                    parentNodeInputBean.setName(node.getName());
                    parentNodeInputBean.setContextPath(getContextPath());
                    parentNodeInputBean.setI18nHelper(i18nHelper);
                    parentNodeInputBean.setNodeLevel(Integer.valueOf(node.getNodeLevel()));
                    
                    // The placeholder parent built here carries the expanded node's own key1, name
                    // and level, not the ids stored in the parent link.
                    TreeNode parentToParentNode = requirementTreeHelper.createSimpleNode(parentNodeInputBean);
                    
                    ReqSuiteTreeNodeInputBean nodeInputBean = new ReqSuiteTreeNodeInputBean();
                    nodeInputBean.setTreeId(node.getTreeName());
                    nodeInputBean.setTreeType("branch-n-leaves");
                    nodeInputBean.setCategory("requirement-suite-tree");
                    nodeInputBean.setParent(parentToParentNode);
                    nodeInputBean.setRequirement(parentIssue);
                    nodeInputBean.setContextPath(getContextPath());
                    nodeInputBean.setNodeLevel(Integer.valueOf(node.getNodeLevel()));
                    nodeInputBean.setRequirementService(requirementService);
                    nodeInputBean.setI18nHelper(i18nHelper);
                    nodeInputBean.setSynapseConfig(synapseConfig);
                    nodeInputBean.setProjectId(node.getKey3());

                    // createNode receives the issue object itself, whereas the simple variant
                    // below receives only ids, a name and a level.
                    currentNode = requirementTreeHelper.createNode(nodeInputBean);
                    
                    ReqSuiteTreeItemInputBean itemInputBean = new ReqSuiteTreeItemInputBean();
                    itemInputBean.setTreeId(node.getTreeName());
                    itemInputBean.setTreeType("branch-n-leaves");
                    itemInputBean.setCategory("requirement-suite-tree");
                    itemInputBean.setParentNode(currentNode);
                    itemInputBean.setRequirements(children);
                    itemInputBean.setContextPath(getContextPath());
                    itemInputBean.setNodeLevel(Integer.valueOf(node.getNodeLevel())+1);
                    itemInputBean.setRequirementService(requirementService);
                    itemInputBean.setI18nHelper(i18nHelper);
                    itemInputBean.setSynapseConfig(synapseConfig);
                    itemInputBean.setPermissionUtil(permissionUtil);
                    itemInputBean.setFilters(filters);
                    
                    requirementTreeHelper.createChildren(itemInputBean);
                    
                    return currentNode;
                } else {
                    // No parent link: the node is rebuilt as a simple node from the incoming ids,
                    // name and level, and its children are attached one level below.
                    ReqSuiteTreeNodeInputBean parentNodeInputBean = new ReqSuiteTreeNodeInputBean();
                    parentNodeInputBean.setTreeId(node.getTreeName());
                    parentNodeInputBean.setTreeType("branch-n-leaves");
                    parentNodeInputBean.setCategory("requirement-suite-tree");
                    parentNodeInputBean.setIssueId(String.valueOf(node.getKey1()));
                    parentNodeInputBean.setParentIssueId("0");
                    parentNodeInputBean.setProjectId(node.getKey3());
                    parentNodeInputBean.setName(node.getName());
                    parentNodeInputBean.setContextPath(getContextPath());
                    parentNodeInputBean.setI18nHelper(i18nHelper);
                    parentNodeInputBean.setNodeLevel(Integer.valueOf(node.getNodeLevel()));
                    
                    currentNode = requirementTreeHelper.createSimpleNode(parentNodeInputBean);
                    
                    ReqSuiteTreeItemInputBean itemInputBean = new ReqSuiteTreeItemInputBean();
                    itemInputBean.setTreeId(node.getTreeName());
                    itemInputBean.setTreeType("branch-n-leaves");
                    itemInputBean.setCategory("requirement-suite-tree");
                    itemInputBean.setParentNode(currentNode);
                    itemInputBean.setRequirements(children);
                    itemInputBean.setContextPath(getContextPath());
                    itemInputBean.setNodeLevel(Integer.valueOf(node.getNodeLevel())+1);
                    itemInputBean.setRequirementService(requirementService);
                    itemInputBean.setI18nHelper(i18nHelper);
                    itemInputBean.setSynapseConfig(synapseConfig);
                    itemInputBean.setPermissionUtil(permissionUtil);
                    itemInputBean.setFilters(filters);
                    
                    requirementTreeHelper.createChildren(itemInputBean);
                    
                    return currentNode;
                }
            }
        } catch (NumberFormatException e) {
        	log.debug(e.getMessage(),e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        } catch (InvalidDataException e) {
        	log.debug(e.getMessage(),e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }
    }

    /**
     * Moves the source requirement relative to the target and returns the item to redraw. The
     * reorder runs before any item is built. The result is a leaf when the source has no children;
     * otherwise a node under the target's parent (sibling drop), a node under the target (drop
     * inside), or the target suite's branch when the target id is a suite. Either key null gives
     * null.
     */
    @Override
    public TreeItem itemsReordered(String treeId, String sourceKey1, String targetKey1, boolean isSibling, String nodeLevel) throws TreeInvalidDataException {
        if (sourceKey1!=null && targetKey1!=null) {
            try {
                Long srcRequirementId = Long.valueOf(sourceKey1);
                // An unknown source id answers null before the reorder, so nothing is changed.
                Issue source = issueManager.getIssueObject(srcRequirementId);
                
                if (source==null) {
                    return null;
                }
                Long tgtRequirementId = Long.valueOf(targetKey1);
                // A blank level counts as 0, and parent items are built one level above: level "3"
                // gives a parent at 2 and the item at 3, while a blank level gives -1 and 0.
                Integer targetNodeLevel = StringUtils.isBlank(nodeLevel)?0:Integer.valueOf(nodeLevel);
                TreeNode node = null;
                Issue targetIssue = issueManager.getIssueObject(tgtRequirementId);
                // The issue returned by the reorder is what the leaf or node below is built from.
                Issue sourceIssue = requirementService.reorderRequirements(srcRequirementId, tgtRequirementId, isSibling);
                boolean isTargetABranch = false;
                Long targetItemId = 0L;
                Long targetProjectId = 0L;
                ReqSuiteOutputBean tgtReqSuite = null;
                // A target id that matches no issue is tried as a suite id, narrowed to int with
                // intValue; when a suite is found, its project is kept for the parent item and the
                // branch case below is enabled.
                if (targetIssue==null && targetKey1!=null) {
                    tgtReqSuite = requirementSuiteService.getSuite(tgtRequirementId.intValue());
                    if (tgtReqSuite!=null) {
                        targetItemId = (long) tgtReqSuite.getId().intValue();
                        targetProjectId = tgtReqSuite.getProject();
                        isTargetABranch = true;
                    }
                }
                
                // The child count read after the reorder decides the item kind: 0 children builds
                // a leaf, any other count a node.
                int childCount = requirementService.getChildrenCount(srcRequirementId);
                if (childCount==0) { //Leaf
                    /**
                     * Create the parent node from the source's parent requirement,
                     * or a non-editable node when there is none,
                     * and create the leaf under it.
                     */
                    
                    ReqRelationOutputBean parentReq = requirementService.getParent(srcRequirementId);
                    node= null;
                    ReqSuiteTreeNodeInputBean nodeInputBean = new ReqSuiteTreeNodeInputBean();
                    nodeInputBean.setTreeId(treeId);
                    nodeInputBean.setTreeType("branch-n-leaves");
                    nodeInputBean.setCategory("requirement-suite-tree");
                    nodeInputBean.setParentIssueId("0");
                    nodeInputBean.setName(StringUtils.EMPTY);
                    nodeInputBean.setContextPath(getContextPath());
                    nodeInputBean.setI18nHelper(i18nHelper);
                    nodeInputBean.setNodeLevel(targetNodeLevel-1);
                    // With a parent link, the leaf's parent item uses the stored parent id and
                    // project; without one, a placeholder with an empty issue id and project "0"
                    // is built and made non-editable.
                    if (parentReq!=null) {
                        nodeInputBean.setIssueId(String.valueOf(parentReq.getParent()));
                        nodeInputBean.setProjectId(String.valueOf(parentReq.getParentProject()));
                        node = requirementTreeHelper.createSimpleNode(nodeInputBean);
                    } else {
                        nodeInputBean.setIssueId(StringUtils.EMPTY);
                        nodeInputBean.setProjectId("0");
                        node = requirementTreeHelper.createSimpleNode(nodeInputBean);
                        node.setNameEditable(false);
                    }
                    
                    ReqSuiteTreeLeafInputBean leafInputBean = new ReqSuiteTreeLeafInputBean();
                    leafInputBean.setTreeId(node.getTreeName());
                    leafInputBean.setTreeType(node.getTreeType());
                    leafInputBean.setCategory(node.getCategory());
                    leafInputBean.setParent(node);
                    leafInputBean.setRequirement(sourceIssue);
                    leafInputBean.setContextPath(getContextPath());
                    leafInputBean.setNodeLevel(targetNodeLevel);
                    leafInputBean.setRequirementService(requirementService);
                    leafInputBean.setI18nHelper(i18nHelper);
                    leafInputBean.setSynapseConfig(synapseConfig);
                    // The leaf's project id is read from the parent item's key3.
                    leafInputBean.setProjectId(node.getKey3());
                    
                    return requirementTreeHelper.createLeaf(leafInputBean);
                } else { // Node
                    // For a sibling drop the moved node shares the target's parent, so the
                    // target's parent link is looked up; for a drop onto the target, the target
                    // itself becomes the parent.
                    if(isSibling){ // Find target's parent.
                        ReqRelationOutputBean parentReq = requirementService.getParent(tgtRequirementId);
                        ReqSuiteTreeNodeInputBean nodeInputBean = new ReqSuiteTreeNodeInputBean();
                        nodeInputBean.setTreeId(treeId);
                        nodeInputBean.setTreeType("branch-n-leaves");
                        nodeInputBean.setCategory("requirement-suite-tree");
                        nodeInputBean.setParentIssueId("0");
                        nodeInputBean.setName(StringUtils.EMPTY);
                        nodeInputBean.setContextPath(getContextPath());
                        nodeInputBean.setI18nHelper(i18nHelper);
                        nodeInputBean.setNodeLevel(targetNodeLevel-1);
                        node = null;
                        if (parentReq!=null) {
                            nodeInputBean.setIssueId(String.valueOf(parentReq.getParent()));
                            nodeInputBean.setProjectId(String.valueOf(parentReq.getParentProject()));
                            node = requirementTreeHelper.createSimpleNode(nodeInputBean);
                        } else {
                            // Without a parent link the placeholder uses issue id "0" here,
                            // whereas the leaf case above uses an empty issue id.
                            nodeInputBean.setIssueId("0");
                            nodeInputBean.setProjectId("0");
                            node = requirementTreeHelper.createSimpleNode(nodeInputBean);
                            node.setNameEditable(false);
                        }
                        
                        ReqSuiteTreeNodeInputBean currentNodeInputBean = new ReqSuiteTreeNodeInputBean();
                        currentNodeInputBean.setTreeId(node.getTreeName());
                        currentNodeInputBean.setTreeType(node.getTreeType());
                        currentNodeInputBean.setCategory(node.getCategory());
                        currentNodeInputBean.setParent(node);
                        currentNodeInputBean.setRequirement(sourceIssue);
                        currentNodeInputBean.setContextPath(getContextPath());
                        currentNodeInputBean.setNodeLevel(targetNodeLevel);
                        currentNodeInputBean.setRequirementService(requirementService);
                        currentNodeInputBean.setI18nHelper(i18nHelper);
                        currentNodeInputBean.setSynapseConfig(synapseConfig);
                        currentNodeInputBean.setProjectId(node.getKey3());
                        
                        return requirementTreeHelper.createNode(currentNodeInputBean);
                    } else { // check if target is a branch or an issue
                        ReqSuiteTreeNodeInputBean nodeInputBean = new ReqSuiteTreeNodeInputBean();
                        nodeInputBean.setTreeId(treeId);
                        nodeInputBean.setTreeType("branch-n-leaves");
                        nodeInputBean.setCategory("requirement-suite-tree");
                        nodeInputBean.setParentIssueId("0");
                        nodeInputBean.setName(StringUtils.EMPTY);
                        nodeInputBean.setContextPath(getContextPath());
                        nodeInputBean.setI18nHelper(i18nHelper);
                        nodeInputBean.setNodeLevel(targetNodeLevel-1);
                        node = null;
                        // The parent item is the target issue when one exists; otherwise issue id
                        // "0" is used, with the suite's project when the target is a suite and no
                        // project id otherwise.
                        if (targetIssue!=null) {
                            nodeInputBean.setIssueId(String.valueOf(targetIssue.getId()));
                            nodeInputBean.setProjectId(String.valueOf(targetIssue.getProjectId()));
                            node = requirementTreeHelper.createSimpleNode(nodeInputBean);
                        } else {
                            if(isTargetABranch){
                                nodeInputBean.setProjectId(String.valueOf(targetProjectId));
                            }
                            nodeInputBean.setIssueId("0");
                            node = requirementTreeHelper.createSimpleNode(nodeInputBean);
                        }
                        
                        // Dropping a node onto a suite answers with that suite's branch, rebuilt
                        // in edit mode one level above the target level, instead of a node for the
                        // moved requirement; the placeholder node only lends its tree name, type
                        // and category.
                        if(isTargetABranch){
                            ReqSuiteTreeBranchInputBean branchInputBean = new ReqSuiteTreeBranchInputBean();
                            branchInputBean.setTreeId(node.getTreeName());
                            branchInputBean.setTreeType(node.getTreeType());
                            branchInputBean.setCategory(node.getCategory());
                            branchInputBean.setSuite(tgtReqSuite);
                            branchInputBean.setContextPath(getContextPath());
                            branchInputBean.setNodeLevel(targetNodeLevel-1);
                            branchInputBean.setMode("edit");
                            branchInputBean.setRequirementSuiteService(requirementSuiteService);
                            branchInputBean.setI18nHelper(i18nHelper);
                            branchInputBean.setSynapseConfig(synapseConfig);
                            
                            return requirementTreeHelper.createBranch(branchInputBean);
                        }
                        
                        // Otherwise the moved requirement becomes a full node under the parent
                        // item, at the target level.
                        ReqSuiteTreeNodeInputBean currentNodeInputBean = new ReqSuiteTreeNodeInputBean();
                        currentNodeInputBean.setTreeId(node.getTreeName());
                        currentNodeInputBean.setTreeType(node.getTreeType());
                        currentNodeInputBean.setCategory(node.getCategory());
                        currentNodeInputBean.setParent(node);
                        currentNodeInputBean.setRequirement(sourceIssue);
                        currentNodeInputBean.setContextPath(getContextPath());
                        currentNodeInputBean.setNodeLevel(targetNodeLevel);
                        currentNodeInputBean.setRequirementService(requirementService);
                        currentNodeInputBean.setI18nHelper(i18nHelper);
                        currentNodeInputBean.setSynapseConfig(synapseConfig);
                        currentNodeInputBean.setProjectId(node.getKey3());
                        
                        return requirementTreeHelper.createNode(currentNodeInputBean);
                    }
                }
                
            } catch (NumberFormatException e) {
            	log.debug(e.getMessage(),e);
                log.error(e.getMessage());
                throw new TreeInvalidDataException(e.getMessage());
            } catch (InvalidDataException e) {
            	log.debug(e.getMessage(),e);
                log.error(e.getMessage());
                throw new TreeInvalidDataException(e.getMessage());
            } 
        }
        // Reached only when either key is null.
        return null;
    }

	/**
	 * Refreshing a node through this callback is not handled; null is returned.
	 */
	@Override
	public TreeNode nodeRefreshed(TreeNode node) throws TreeInvalidDataException {
		return null;
	}

	/**
	 * Dispatches on itemType: "branch" rebuilds a suite branch, while "node" and "leaf" rebuild
	 * the requirement together with a parent item one level up. Any other type, or a requirement
	 * id that matches no issue, gives null.
	 */
	@Override
	public TreeItem itemRefreshed(TreeItem treeItem) throws TreeInvalidDataException {
		/**
		 * Get the item type and compare.
		 * Branch is from requirement suites.
		 * Node & Leaf are from requirement issues.
		 */
		try {
    		if ("branch".equals(treeItem.getItemType())) { // Requirement Suite Level
    		    // key1 is the suite id; the branch keeps the incoming level and is rebuilt in edit
    		    // mode.
    		    Integer suiteId = Integer.valueOf(treeItem.getKey1());
    		    
                ReqSuiteOutputBean curReqSuite = requirementSuiteService.getSuite(suiteId);
                
                ReqSuiteTreeBranchInputBean branchInputBean = new ReqSuiteTreeBranchInputBean();
                branchInputBean.setTreeId(treeItem.getTreeName());
                branchInputBean.setTreeType(treeItem.getTreeType());
                branchInputBean.setCategory(treeItem.getCategory());
                branchInputBean.setSuite(curReqSuite);
                branchInputBean.setContextPath(getContextPath());
                branchInputBean.setNodeLevel(Integer.valueOf(treeItem.getNodeLevel()));
                branchInputBean.setMode("edit");
                branchInputBean.setRequirementSuiteService(requirementSuiteService);
                branchInputBean.setI18nHelper(i18nHelper);
                branchInputBean.setSynapseConfig(synapseConfig);
                
                return requirementTreeHelper.createBranch(branchInputBean);
    		} else if ("node".equals(treeItem.getItemType())) { // Requirement Issue Level
    		    Issue requirement = issueManager.getIssueObject(Long.valueOf(treeItem.getKey1()));
    		    
    		    if(requirement!=null){
    		        TreeItem parentItem = null;
    		        ReqRelationOutputBean parent = requirementService.getParent(Long.valueOf(treeItem.getKey1()));
    		        
    		        // Without a requirement parent, the parent item stands for the suite holding
    		        // the requirement in project key3: its issue id is the suite id, its name the
    		        // suite name and its project the member project.
    		        if (parent==null) { // requirement suite level
    		            ReqSuiteMemberOutputBean reqSuite = requirementSuiteService.getParent(Long.valueOf(treeItem.getKey1()), Long.valueOf(treeItem.getKey3()));
    		            
    		            ReqSuiteTreeNodeInputBean parentNodeInputBean = new ReqSuiteTreeNodeInputBean();
    		            parentNodeInputBean.setTreeId(treeItem.getTreeName());
                        parentNodeInputBean.setTreeType(treeItem.getTreeType());
                        parentNodeInputBean.setCategory(treeItem.getCategory());
                        parentNodeInputBean.setIssueId(String.valueOf(reqSuite.getReqSuiteOutputBean().getId()));
                        parentNodeInputBean.setParentIssueId(StringUtils.EMPTY);
                        parentNodeInputBean.setProjectId(String.valueOf(reqSuite.getMemberProject()));
                        parentNodeInputBean.setName(reqSuite.getReqSuiteOutputBean().getSuiteName());
                        parentNodeInputBean.setContextPath(getContextPath());
                        parentNodeInputBean.setI18nHelper(i18nHelper);
                        parentNodeInputBean.setNodeLevel(Integer.valueOf(treeItem.getNodeLevel())-1);
                        
                        parentItem = requirementTreeHelper.createSimpleNode(parentNodeInputBean);
                        
                        ReqSuiteTreeNodeInputBean nodeInputBean = new ReqSuiteTreeNodeInputBean();
                        nodeInputBean.setTreeId(treeItem.getTreeName());
                        nodeInputBean.setTreeType(treeItem.getTreeType());
                        nodeInputBean.setCategory(treeItem.getCategory());
                        nodeInputBean.setParent(parentItem);
                        nodeInputBean.setRequirement(requirement);
                        nodeInputBean.setContextPath(getContextPath());
                        nodeInputBean.setNodeLevel(Integer.valueOf(treeItem.getNodeLevel()));
                        nodeInputBean.setRequirementService(requirementService);
                        nodeInputBean.setI18nHelper(i18nHelper);
                        nodeInputBean.setSynapseConfig(synapseConfig);
                        nodeInputBean.setProjectId(treeItem.getKey3());
                        
                        return requirementTreeHelper.createNode(nodeInputBean);
                       
    		        } else {
    		            
    		            // With a requirement parent, the parent item takes the stored parent id
    		            // and parent project and an empty name.
    		            ReqSuiteTreeNodeInputBean parentNodeInputBean = new ReqSuiteTreeNodeInputBean();
                        parentNodeInputBean.setTreeId(treeItem.getTreeName());
                        parentNodeInputBean.setTreeType(treeItem.getTreeType());
                        parentNodeInputBean.setCategory(treeItem.getCategory());
                        parentNodeInputBean.setIssueId(String.valueOf(parent.getParent()));
                        parentNodeInputBean.setParentIssueId(StringUtils.EMPTY);
                        parentNodeInputBean.setProjectId(String.valueOf(parent.getParentProject()));
                        parentNodeInputBean.setName(StringUtils.EMPTY);
                        parentNodeInputBean.setContextPath(getContextPath());
                        parentNodeInputBean.setI18nHelper(i18nHelper);
                        parentNodeInputBean.setNodeLevel(Integer.valueOf(treeItem.getNodeLevel())-1);
                        
                        parentItem = requirementTreeHelper.createSimpleNode(parentNodeInputBean);
    		            
                        ReqSuiteTreeNodeInputBean nodeInputBean = new ReqSuiteTreeNodeInputBean();
                        nodeInputBean.setTreeId(treeItem.getTreeName());
                        nodeInputBean.setTreeType(treeItem.getTreeType());
                        nodeInputBean.setCategory(treeItem.getCategory());
                        nodeInputBean.setParent(parentItem);
                        nodeInputBean.setRequirement(requirement);
                        nodeInputBean.setContextPath(getContextPath());
                        nodeInputBean.setNodeLevel(Integer.valueOf(treeItem.getNodeLevel()));
                        nodeInputBean.setRequirementService(requirementService);
                        nodeInputBean.setI18nHelper(i18nHelper);
                        nodeInputBean.setSynapseConfig(synapseConfig);
                        nodeInputBean.setProjectId(treeItem.getKey3());
                        
                        return requirementTreeHelper.createNode(nodeInputBean);
    		        }
    		    } else {
    		        return null;
    		    }
    		} else if ("leaf".equals(treeItem.getItemType())) {
    		    // Leaves follow the same two parent cases as nodes and are built at the incoming
    		    // level, with key3 as their project.
    		    Issue requirement = issueManager.getIssueObject(Long.valueOf(treeItem.getKey1()));
    		    
    		    if (requirement==null) {
    		        return null;
    		    }
    		    
    		    TreeItem parentItem = null;
                ReqRelationOutputBean parent = requirementService.getParent(Long.valueOf(treeItem.getKey1()));
                
                if (parent==null) { // requirement suite level
                    ReqSuiteMemberOutputBean reqSuite = requirementSuiteService.getParent(Long.valueOf(treeItem.getKey1()), Long.valueOf(treeItem.getKey3()));
                    
                    ReqSuiteTreeNodeInputBean parentNodeInputBean = new ReqSuiteTreeNodeInputBean();
                    parentNodeInputBean.setTreeId(treeItem.getTreeName());
                    parentNodeInputBean.setTreeType(treeItem.getTreeType());
                    parentNodeInputBean.setCategory(treeItem.getCategory());
                    parentNodeInputBean.setIssueId(String.valueOf(reqSuite.getReqSuiteOutputBean().getId()));
                    parentNodeInputBean.setParentIssueId(StringUtils.EMPTY);
                    parentNodeInputBean.setProjectId(String.valueOf(reqSuite.getMemberProject()));
                    parentNodeInputBean.setName(reqSuite.getReqSuiteOutputBean().getSuiteName());
                    parentNodeInputBean.setContextPath(getContextPath());
                    parentNodeInputBean.setI18nHelper(i18nHelper);
                    parentNodeInputBean.setNodeLevel(Integer.valueOf(treeItem.getNodeLevel())-1);
                    
                    parentItem = requirementTreeHelper.createSimpleNode(parentNodeInputBean);
                    
                    ReqSuiteTreeLeafInputBean leafInputBean = new ReqSuiteTreeLeafInputBean();
                    leafInputBean.setTreeId(treeItem.getTreeName());
                    leafInputBean.setTreeType(treeItem.getTreeType());
                    leafInputBean.setCategory(treeItem.getCategory());
                    leafInputBean.setParent(parentItem);
                    leafInputBean.setRequirement(requirement);
                    leafInputBean.setContextPath(getContextPath());
                    leafInputBean.setNodeLevel(Integer.valueOf(treeItem.getNodeLevel()));
                    leafInputBean.setRequirementService(requirementService);
                    leafInputBean.setI18nHelper(i18nHelper);
                    leafInputBean.setSynapseConfig(synapseConfig);
                    leafInputBean.setProjectId(treeItem.getKey3());
                    
                    return requirementTreeHelper.createLeaf(leafInputBean);
                 
                } else {
                    ReqSuiteTreeNodeInputBean parentNodeInputBean = new ReqSuiteTreeNodeInputBean();
                    parentNodeInputBean.setTreeId(treeItem.getTreeName());
                    parentNodeInputBean.setTreeType(treeItem.getTreeType());
                    parentNodeInputBean.setCategory(treeItem.getCategory());
                    parentNodeInputBean.setIssueId(String.valueOf(parent.getParent()));
                    parentNodeInputBean.setParentIssueId(StringUtils.EMPTY);
                    // Here the parent item's project comes from the requirement issue itself,
                    // where the node case uses the stored parent project.
                    parentNodeInputBean.setProjectId(String.valueOf(requirement.getProjectId()));
                    parentNodeInputBean.setName(StringUtils.EMPTY);
                    parentNodeInputBean.setContextPath(getContextPath());
                    parentNodeInputBean.setI18nHelper(i18nHelper);
                    parentNodeInputBean.setNodeLevel(Integer.valueOf(treeItem.getNodeLevel())-1);
                    
                    parentItem = requirementTreeHelper.createSimpleNode(parentNodeInputBean);
                    
                    ReqSuiteTreeLeafInputBean leafInputBean = new ReqSuiteTreeLeafInputBean();
                    leafInputBean.setTreeId(treeItem.getTreeName());
                    leafInputBean.setTreeType(treeItem.getTreeType());
                    leafInputBean.setCategory(treeItem.getCategory());
                    leafInputBean.setParent(parentItem);
                    leafInputBean.setRequirement(requirement);
                    leafInputBean.setContextPath(getContextPath());
                    leafInputBean.setNodeLevel(Integer.valueOf(treeItem.getNodeLevel()));
                    leafInputBean.setRequirementService(requirementService);
                    leafInputBean.setI18nHelper(i18nHelper);
                    leafInputBean.setSynapseConfig(synapseConfig);
                    leafInputBean.setProjectId(treeItem.getKey3());
                    
                    return requirementTreeHelper.createLeaf(leafInputBean);
                }
    		}
    		// Item types other than "branch", "node" and "leaf" end here.
    		return null;
		} catch (Exception e) {
		    // Unlike the other callbacks, every exception is caught here, so runtime errors such
		    // as NumberFormatException from a bad key also arrive as TreeInvalidDataException with
		    // their message.
		    log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
		}
	}
	
	/**
	 * Builds one page of the project tree: a root holding a slice of the project's root
	 * requirements, plus a trunk holding a branch for each root suite. key3 is resolved to a
	 * project before the try block, so a non-numeric key3 is not converted into
	 * TreeInvalidDataException.
	 */
	@Override
    public TreeNode loadPage(TreeNode treeNode, int startIndex, int numberOfRecords) throws TreeInvalidDataException {
        Project project = projectManager.getProjectObj(Long.valueOf(treeNode.getKey3()));
        try {
            List<TreeFilterItem> filters = PluginUtil.getFilters(treeNode);
            // Root requirements come from RequirementSuiteHelper, filtered with the node's
            // filters; a null list selects the hidden-root case at the end.
            List<ReqRelationOutputBean> rootRequirements = RequirementSuiteHelper.getRootRequirements(project.getId(), 
                    requirementSuiteService, requirementService, filters);
            
            ReqSuiteTreeRootInputBean rootInputBean = new ReqSuiteTreeRootInputBean();
            rootInputBean.setTreeType("branch-n-leaves");
            rootInputBean.setCategory("requirement-suite-tree");
            rootInputBean.setIssueId("0");
            rootInputBean.setParentIssueId("0");
            rootInputBean.setProjectId(String.valueOf(project.getId()));
            rootInputBean.setName(StringUtils.EMPTY);
            rootInputBean.setContextPath(getContextPath());
            rootInputBean.setNodeLevel(0);
            rootInputBean.setRequirementService(requirementService);
            
            // The root is built at level 0 with issue id "0" and made non-editable.
            TreeRoot root = requirementTreeHelper.createSimpleRoot(rootInputBean);
            
            root.setNameEditable(false);
            // The tree name is set on the root before the trunk and items are built because each
            // of them copies its tree id from root.getTreeName(); project 10000 gives
            // "synapse-tree-req-10000".
            root.setTreeName("synapse-tree-req-"+project.getId());
            
            ReqSuiteTreeTrunkInputBean trunkInputBean = new ReqSuiteTreeTrunkInputBean();
            trunkInputBean.setTreeId(root.getTreeName());
            trunkInputBean.setTreeType(root.getTreeType());
            trunkInputBean.setCategory(root.getCategory());
            trunkInputBean.setRoot(root);
            TreeTrunk trunk = requirementTreeHelper.createTrunk(trunkInputBean);
            root.addTrunk(trunk);
            
            if(rootRequirements!=null){
                
                List<ReqRelationOutputBean> extract = null;
                
                // Paging clamps the start to the list size and caps the end: with 25 root
                // requirements, start 20 and 10 records give subList(20, 25) of 5 items, and start
                // 40 gives subList(25, 25), which is empty.
                int startRecord = Math.min(startIndex, rootRequirements.size());
                int endIndex = startRecord+numberOfRecords;
                
                if(endIndex < rootRequirements.size()) {
                    // subList returns a view backed by rootRequirements; it is only read here.
                    extract = rootRequirements.subList(startRecord, endIndex);
                } else {
                    extract = rootRequirements.subList(startRecord, rootRequirements.size());
                }
                
                for (ReqRelationOutputBean requirement : extract) {
                    // Requirements with children become nodes and the rest leaves, all at level 1
                    // directly under the root, with the root's key3 as project.
                    int childCount = requirementService.getChildrenCount(requirement.getChild());
                    if(childCount>0){
                        ReqSuiteTreeNodeInputBean nodeInputBean = new ReqSuiteTreeNodeInputBean();
                        nodeInputBean.setTreeId(root.getTreeName());
                        nodeInputBean.setTreeType(root.getTreeType());
                        nodeInputBean.setCategory(root.getCategory());
                        nodeInputBean.setParent(root);
                        nodeInputBean.setRequirement(requirement.getChildIssue());
                        nodeInputBean.setContextPath(getContextPath());
                        nodeInputBean.setNodeLevel(1);
                        nodeInputBean.setRequirementService(requirementService);
                        nodeInputBean.setI18nHelper(i18nHelper);
                        nodeInputBean.setSynapseConfig(synapseConfig);
                        nodeInputBean.setProjectId(root.getKey3());
                        
                        TreeNode node = requirementTreeHelper.createNode(nodeInputBean);
                        
                        root.addTreeItem(node);
                    } else {
                        ReqSuiteTreeLeafInputBean leafInputBean = new ReqSuiteTreeLeafInputBean();
                        leafInputBean.setTreeId(root.getTreeName());
                        leafInputBean.setTreeType(root.getTreeType());
                        leafInputBean.setCategory(root.getCategory());
                        leafInputBean.setParent(root);
                        leafInputBean.setRequirement(requirement.getChildIssue());
                        leafInputBean.setContextPath(getContextPath());
                        leafInputBean.setNodeLevel(1);
                        leafInputBean.setRequirementService(requirementService);
                        leafInputBean.setI18nHelper(i18nHelper);
                        leafInputBean.setSynapseConfig(synapseConfig);
                        leafInputBean.setProjectId(root.getKey3());
                        
                        TreeLeaf leaf = requirementTreeHelper.createLeaf(leafInputBean);
                        root.addTreeItem(leaf);
                    }
                }
                
                // Root suites are added to the trunk on every page, independent of the paging
                // window.
                Collection<ReqSuiteOutputBean> suites = requirementSuiteService.getRootSuites(project.getId());
                if (suites!=null) {
                    for (ReqSuiteOutputBean suite : suites) {
                        ReqSuiteTreeBranchInputBean branchInputBean = new ReqSuiteTreeBranchInputBean();
                        branchInputBean.setTreeId(root.getTreeName());
                        branchInputBean.setTreeType(root.getTreeType());
                        branchInputBean.setCategory(root.getCategory());
                        branchInputBean.setSuite(suite);
                        branchInputBean.setContextPath(getContextPath());
                        branchInputBean.setNodeLevel(1);
                        branchInputBean.setMode("edit");
                        branchInputBean.setRequirementSuiteService(requirementSuiteService);
                        branchInputBean.setI18nHelper(i18nHelper);
                        branchInputBean.setSynapseConfig(synapseConfig);
                        TreeBranch branch = requirementTreeHelper.createBranch(branchInputBean);
                        trunk.addBranch(branch);
                    }
                }
                // The child count is the total number of root requirements, not the page length,
                // so 25 requirements give 25 on every page.
                root.setChildCount(rootRequirements.size());
                return root;
            } else {
                // With no root requirement list the root is hidden and only the suites are added;
                // no child count is set.
                root.setVisible(false);
                Collection<ReqSuiteOutputBean> rootSuites = requirementSuiteService.getRootSuites(project.getId());
                if (rootSuites!=null) {
                    for (ReqSuiteOutputBean suite : rootSuites) {
                        ReqSuiteTreeBranchInputBean branchInputBean = new ReqSuiteTreeBranchInputBean();
                        branchInputBean.setTreeId(root.getTreeName());
                        branchInputBean.setTreeType(root.getTreeType());
                        branchInputBean.setCategory(root.getCategory());
                        branchInputBean.setSuite(suite);
                        branchInputBean.setContextPath(getContextPath());
                        branchInputBean.setNodeLevel(1);
                        branchInputBean.setMode("edit");
                        branchInputBean.setRequirementSuiteService(requirementSuiteService);
                        branchInputBean.setI18nHelper(i18nHelper);
                        branchInputBean.setSynapseConfig(synapseConfig);
                        TreeBranch branch = requirementTreeHelper.createBranch(branchInputBean);
                        trunk.addBranch(branch);
                    }
                }
                return root;
            }
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(),e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }
    }
    
    /**
     * Answers only for the item whose id is "node-0", ignoring case, building the same root, trunk
     * and page as loadPage. It differs when the root requirement list is null: here null is
     * returned instead of a hidden root with suites. Any other id gives null.
     */
    @Override
    public TreeNode loadNodeItems(TreeNode treeNode, int startIndex, int numberOfRecords) throws TreeInvalidDataException {
        TreeNode currentNode = null;
        if (treeNode.getId().equalsIgnoreCase("node-0")) {
            Project project = projectManager.getProjectObj(Long.valueOf(treeNode.getKey3()));
            try {
                List<TreeFilterItem> filters = PluginUtil.getFilters(treeNode);
                List<ReqRelationOutputBean> rootRequirements = RequirementSuiteHelper.getRootRequirements(project.getId(), 
                        requirementSuiteService, requirementService, filters);
                
                ReqSuiteTreeRootInputBean rootInputBean = new ReqSuiteTreeRootInputBean();
                rootInputBean.setTreeType("branch-n-leaves");
                rootInputBean.setCategory("requirement-suite-tree");
                rootInputBean.setIssueId("0");
                rootInputBean.setParentIssueId("0");
                rootInputBean.setProjectId(String.valueOf(project.getId()));
                rootInputBean.setName(StringUtils.EMPTY);
                rootInputBean.setContextPath(getContextPath());
                rootInputBean.setNodeLevel(0);
                rootInputBean.setRequirementService(requirementService);
                
                TreeRoot root = requirementTreeHelper.createSimpleRoot(rootInputBean);
                
                root.setNameEditable(false);
                root.setTreeName("synapse-tree-req-"+project.getId());
                
                ReqSuiteTreeTrunkInputBean trunkInputBean = new ReqSuiteTreeTrunkInputBean();
                trunkInputBean.setTreeId(root.getTreeName());
                trunkInputBean.setTreeType(root.getTreeType());
                trunkInputBean.setCategory(root.getCategory());
                trunkInputBean.setRoot(root);
                TreeTrunk trunk = requirementTreeHelper.createTrunk(trunkInputBean);
                root.addTrunk(trunk);
                
                if(rootRequirements!=null){
                    List<ReqRelationOutputBean> extract = null;
                    
                    // Same clamping as loadPage: the start is capped at the list size and the end
                    // at the list length.
                    int startRecord = Math.min(startIndex, rootRequirements.size());
                    int endIndex = startRecord+numberOfRecords;
                    
                    if(endIndex < rootRequirements.size()) {
                        extract = rootRequirements.subList(startRecord, endIndex);
                    } else {
                        extract = rootRequirements.subList(startRecord, rootRequirements.size());
                    }
                    
                    for (ReqRelationOutputBean requirement : extract) {
                        int childCount = requirementService.getChildrenCount(requirement.getChild());
                        if(childCount>0){
                            ReqSuiteTreeNodeInputBean nodeInputBean = new ReqSuiteTreeNodeInputBean();
                            nodeInputBean.setTreeId(root.getTreeName());
                            nodeInputBean.setTreeType(root.getTreeType());
                            nodeInputBean.setCategory(root.getCategory());
                            nodeInputBean.setParent(root);
                            nodeInputBean.setRequirement(requirement.getChildIssue());
                            nodeInputBean.setContextPath(getContextPath());
                            nodeInputBean.setNodeLevel(1);
                            nodeInputBean.setRequirementService(requirementService);
                            nodeInputBean.setI18nHelper(i18nHelper);
                            nodeInputBean.setSynapseConfig(synapseConfig);
                            nodeInputBean.setProjectId(root.getKey3());
                            
                            TreeNode node = requirementTreeHelper.createNode(nodeInputBean);
                            
                            root.addTreeItem(node);
                        } else {
                            ReqSuiteTreeLeafInputBean leafInputBean = new ReqSuiteTreeLeafInputBean();
                            leafInputBean.setTreeId(root.getTreeName());
                            leafInputBean.setTreeType(root.getTreeType());
                            leafInputBean.setCategory(root.getCategory());
                            leafInputBean.setParent(root);
                            leafInputBean.setRequirement(requirement.getChildIssue());
                            leafInputBean.setContextPath(getContextPath());
                            leafInputBean.setNodeLevel(1);
                            leafInputBean.setRequirementService(requirementService);
                            leafInputBean.setI18nHelper(i18nHelper);
                            leafInputBean.setSynapseConfig(synapseConfig);
                            leafInputBean.setProjectId(root.getKey3());
                            
                            TreeLeaf leaf = requirementTreeHelper.createLeaf(leafInputBean);
                            root.addTreeItem(leaf);
                        }
                    }
                    
                    Collection<ReqSuiteOutputBean> suites = requirementSuiteService.getRootSuites(project.getId());
                    if (suites!=null) {
                        for (ReqSuiteOutputBean suite : suites) {
                            ReqSuiteTreeBranchInputBean branchInputBean = new ReqSuiteTreeBranchInputBean();
                            branchInputBean.setTreeId(root.getTreeName());
                            branchInputBean.setTreeType(root.getTreeType());
                            branchInputBean.setCategory(root.getCategory());
                            branchInputBean.setSuite(suite);
                            branchInputBean.setContextPath(getContextPath());
                            branchInputBean.setNodeLevel(1);
                            branchInputBean.setMode("edit");
                            branchInputBean.setRequirementSuiteService(requirementSuiteService);
                            branchInputBean.setI18nHelper(i18nHelper);
                            branchInputBean.setSynapseConfig(synapseConfig);
                            TreeBranch branch = requirementTreeHelper.createBranch(branchInputBean);
                            trunk.addBranch(branch);
                        }
                    }
                    // As in loadPage, the child count is the full root requirement total, and root
                    // suites are added regardless of the page.
                    root.setChildCount(rootRequirements.size());
                    return root;
                } else {
                    return currentNode;
                }
            } catch (InvalidDataException e) {
                log.debug(e.getMessage(),e);
                log.error(e.getMessage());
                throw new TreeInvalidDataException(e.getMessage());
            }
        } else {
            return currentNode;
        }
    }

    /**
     * Rebuilds the suite in key1 as a branch and adds its members one level below: member suites
     * as sub-branches, member issues as nodes when they have children and as leaves otherwise.
     * Members of any other type, and issue members whose id matches no issue, are skipped.
     */
    @Override
    public TreeBranch branchExpanded(TreeBranch branch) throws TreeInvalidDataException {
        TreeBranch curBranch = null;
        try {
            List<TreeFilterItem> filters = PluginUtil.getFilters(branch);
            Integer suiteId = Integer.valueOf(branch.getKey1());
            
            ReqSuiteOutputBean curReqSuite = requirementSuiteService.getSuite(suiteId);
            
            ReqSuiteTreeBranchInputBean branchInputBean = new ReqSuiteTreeBranchInputBean();
            branchInputBean.setTreeId(branch.getTreeName());
            branchInputBean.setTreeType(branch.getTreeType());
            branchInputBean.setCategory(branch.getCategory());
            branchInputBean.setSuite(curReqSuite);
            branchInputBean.setContextPath(getContextPath());
            branchInputBean.setNodeLevel(Integer.valueOf(branch.getNodeLevel()));
            branchInputBean.setMode("edit");
            branchInputBean.setRequirementSuiteService(requirementSuiteService);
            branchInputBean.setI18nHelper(i18nHelper);
            branchInputBean.setSynapseConfig(synapseConfig);
            
            curBranch = requirementTreeHelper.createBranch(branchInputBean);
            
            // Members are read with the branch's filters; a null or empty result returns the
            // branch with no items.
            Collection<ReqSuiteMemberOutputBean> members = requirementSuiteService.getSuiteMembers(suiteId, filters);
            if(members!=null && members.size()>0){
                for (ReqSuiteMemberOutputBean member : members) {
                    if (member.getMemberType().equals(PluginConstant.REQ_SUITE_MEMBER_TYPE_SUITE)) {
                        // A sub-suite is looked up by its member id narrowed to int and added in
                        // edit mode under the rebuilt branch.
                        ReqSuiteOutputBean suite = requirementSuiteService.getSuite(member.getMember().intValue());
                        
                        ReqSuiteTreeBranchInputBean subBranchInputBean = new ReqSuiteTreeBranchInputBean();
                        subBranchInputBean.setTreeId(branch.getTreeName());
                        subBranchInputBean.setTreeType(branch.getTreeType());
                        subBranchInputBean.setCategory(branch.getCategory());
                        subBranchInputBean.setParentBranch(curBranch);
                        subBranchInputBean.setSuite(suite);
                        subBranchInputBean.setContextPath(getContextPath());
                        subBranchInputBean.setNodeLevel(Integer.valueOf(branch.getNodeLevel())+1);
                        subBranchInputBean.setMode("edit");
                        subBranchInputBean.setRequirementSuiteService(requirementSuiteService);
                        subBranchInputBean.setI18nHelper(i18nHelper);
                        subBranchInputBean.setSynapseConfig(synapseConfig);
                        
                        TreeBranch subBranch = requirementTreeHelper.createBranch(subBranchInputBean);
                        
                        curBranch.addTreeItem(subBranch);
                    } else if (member.getMemberType().equals(PluginConstant.REQ_SUITE_MEMBER_TYPE_ISSUE)) {
                        // For issue members the member value is the issue id.
                        Issue requirement = issueManager.getIssueObject(member.getMember());
                        if (requirement!=null) {
                            int childCount = requirementService.getChildrenCount(requirement.getId());
                            if(childCount>0){
                                ReqSuiteTreeNodeInputBean nodeInputBean = new ReqSuiteTreeNodeInputBean();
                                nodeInputBean.setTreeId(branch.getTreeName());
                                nodeInputBean.setTreeType(branch.getTreeType());
                                nodeInputBean.setCategory(branch.getCategory());
                                nodeInputBean.setParent(curBranch);
                                nodeInputBean.setRequirement(requirement);
                                nodeInputBean.setContextPath(getContextPath());
                                nodeInputBean.setNodeLevel(Integer.valueOf(branch.getNodeLevel())+1);
                                nodeInputBean.setRequirementService(requirementService);
                                nodeInputBean.setI18nHelper(i18nHelper);
                                nodeInputBean.setSynapseConfig(synapseConfig);
                                // Node members take their project from the incoming branch's key3,
                                // while leaf members below take it from the rebuilt branch's key3.
                                nodeInputBean.setProjectId(branch.getKey3());
                                
                                TreeNode node = requirementTreeHelper.createNode(nodeInputBean);
                                curBranch.addTreeItem(node);
                            } else {
                                ReqSuiteTreeLeafInputBean leafInputBean = new ReqSuiteTreeLeafInputBean();
                                leafInputBean.setTreeId(branch.getTreeName());
                                leafInputBean.setTreeType(branch.getTreeType());
                                leafInputBean.setCategory(branch.getCategory());
                                leafInputBean.setParent(curBranch);
                                leafInputBean.setRequirement(requirement);
                                leafInputBean.setContextPath(getContextPath());
                                leafInputBean.setNodeLevel(Integer.valueOf(branch.getNodeLevel())+1);
                                leafInputBean.setRequirementService(requirementService);
                                leafInputBean.setI18nHelper(i18nHelper);
                                leafInputBean.setSynapseConfig(synapseConfig);
                                leafInputBean.setProjectId(curBranch.getKey3());
                                
                                TreeLeaf leaf = requirementTreeHelper.createLeaf(leafInputBean);
                                curBranch.addTreeItem(leaf);
                            }
                        }
                    }
                }
            }
            return curBranch;
        } catch (NumberFormatException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }
    }
    
    /**
     * Deletes the suite in key1 within project key3 and returns the service's result unchanged; a
     * non-numeric key throws NumberFormatException, which is not converted.
     */
    @Override
    public boolean branchDeleted(TreeBranch branch) throws TreeInvalidDataException {
        try {
            return requirementSuiteService.deleteSuite(Integer.valueOf(branch.getKey1()), Long.valueOf(branch.getKey3()));
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }
    }
    
    /**
     * Creates a new suite under the suite of the parent branch and returns its branch. Without a
     * parent branch, or when the project cannot be resolved, nothing is created and null is
     * returned.
     */
    @Override
    public TreeBranch branchAdded(TreeBranch branch) throws TreeInvalidDataException {
        
        TreeBranch parentBranch = branch.getParent();
        if(parentBranch!=null){
            String project = parentBranch.getKey3();
            Project currentProject = null;
            // The parent's key3 may hold a numeric project id or a project key: "10000" is looked
            // up by id, while "REQ" is looked up by current key.
            if(StringUtils.isNumeric(project)){
                currentProject = projectManager.getProjectObj(Long.valueOf(project));
            } else {
                currentProject = projectManager.getProjectByCurrentKey(project);
            }
            
            if(currentProject!=null){
                try {
                    // The suite is created with the parent suite id from the parent's key1, the
                    // new branch's name, the resolved project id and the id of the user logged in
                    // to Jira.
                    ReqSuiteOutputBean reqSuite = requirementSuiteService.addSuite(Integer.valueOf(parentBranch.getKey1()), branch.getName(), currentProject.getId(), true, 
                            ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getId());
                    
                    ReqSuiteTreeBranchInputBean branchInputBean = new ReqSuiteTreeBranchInputBean();
                    branchInputBean.setTreeId(parentBranch.getTreeName());
                    branchInputBean.setTreeType(parentBranch.getTreeType());
                    branchInputBean.setCategory(parentBranch.getCategory());
                    branchInputBean.setParentBranch(parentBranch);
                    branchInputBean.setSuite(reqSuite);
                    branchInputBean.setContextPath(getContextPath());
                    // The new branch sits one level below its parent, so a parent at level 1 gives
                    // level 2, and it is built in edit mode under that parent.
                    branchInputBean.setNodeLevel(Integer.valueOf(parentBranch.getNodeLevel())+1);
                    branchInputBean.setMode("edit");
                    branchInputBean.setRequirementSuiteService(requirementSuiteService);
                    branchInputBean.setI18nHelper(i18nHelper);
                    branchInputBean.setSynapseConfig(synapseConfig);
                    
                    return requirementTreeHelper.createBranch(branchInputBean);
                } catch (InvalidDataException e) {
                    log.debug(e.getMessage(), e);
                    log.error(e.getMessage());
                    throw new TreeInvalidDataException(e.getMessage());
                }
            }
        }
        return null;
    }
}
