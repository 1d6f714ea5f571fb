/*
 * Keeps a tree of requirement issues in which a requirement is found through one parent relation:
 * another requirement, a default root link whose stored parent id is 0, or membership in a
 * requirement suite. RequirementManager and RequirementSuiteManager change these links.
 * IssueManager turns ids into issues so that result beans can carry them, issue types can be
 * checked and paired change-history entries can be written on both ends of a link. The methods
 * lean on each other: removeChild re-attaches the child under the root, while addChild and
 * addSuiteMember first strip a root link, so a move can detach and then re-attach in sequence.
 * Filter methods walk the tree recursively. reorderRequirements combines all of these to move a
 * requirement beside or under a target issue or suite.
 */
package com.zalviria.synapserm.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteMemberOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteOutputBean;
import com.zalviria.synapserm.constant.PluginConstant;
import com.zalviria.synapserm.manager.RequirementManager;
import com.zalviria.synapserm.manager.RequirementSuiteManager;
import com.zalviria.synapserm.service.RequirementService;
import com.zalviria.synapserm.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class DefaultRequirementService implements RequirementService {
	private static final Logger log = Logger.getLogger(DefaultRequirementService.class);

	private final RequirementManager requirementManager;
	/**
	 * Handles suites, which act as branch nodes: a requirement with no requirement parent may
	 * instead be a suite member, and suite members have their own ordering.
	 */
	private final RequirementSuiteManager requirementSuiteManager;
	private final IssueManager issueManager;
	/**
	 * Supplies the issue type ids configured under "Requirement"; getRootRequirements and
	 * getUniqueChildRequirements keep only children whose issue type id is in that list.
	 */
	private final SynapseConfig synapseConfig;
	/**
	 * Resolves the message keys for the InvalidDataException texts that reorderRequirements
	 * throws.
	 */
	private final I18nHelper i18nHelper;

	/**
	 * All collaborators arrive through the constructor and none of them is null-checked.
	 */
	public DefaultRequirementService(RequirementManager requirementManager, 
			RequirementSuiteManager requirementSuiteManager,
			IssueManager issueManager, 
			SynapseConfig synapseConfig,
			I18nHelper i18nHelper) {
		this.requirementManager = requirementManager;
		this.requirementSuiteManager = requirementSuiteManager;
		this.issueManager = issueManager;
		this.synapseConfig = synapseConfig;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * Links childReq under currentReq. A child that sits under the default root (stored parent id
	 * 0) is detached from the root first; a child with any other parent is passed to the manager
	 * unchanged. History is written only when the manager returns a relation and both issues
	 * resolve, with one entry on each issue naming the other.
	 */
	@Override
	public ReqRelationOutputBean addChild(Long currentReq, Long currentProject, Long childReq, Long childProject)
			throws InvalidDataException {

		// remove default parent
		ReqRelationOutputBean oldParent = getParent(childReq);
		if(oldParent != null && oldParent.getParent() == 0) {
			removeDefaultParent(childReq);
		}

		// add child to current requirement
		ReqRelationOutputBean newChild = requirementManager.addChild(currentReq, currentProject, childReq,
				childProject);
		// When the manager returns null, no history is written and null goes back to the caller.
		if (newChild != null) {
			// Add issue history
			Issue currentReqIssue = issueManager.getIssueObject(currentReq);
			Issue childReqIssue = issueManager.getIssueObject(childReq);
			if (currentReqIssue != null && childReqIssue != null) {
				PluginUtil.createChangeHistoryLog(currentReqIssue, childReqIssue, "Add Child Requirement");
				PluginUtil.createChangeHistoryLog(childReqIssue, currentReqIssue, "Add Parent Requirement");
			}
		}
		return newChild;
	}

	/**
	 * Detaches childReq from currentReq and then re-attaches it under the root in its own project.
	 * Nothing happens when childReq has no parent relation. A child that is already under the
	 * default root cannot be removed this way and raises InvalidDataException.
	 */
	@Override
	public void removeChild(Long currentReq, Long childReq) throws InvalidDataException {
		ReqRelationOutputBean parent = requirementManager.getParent(childReq);
		if (parent != null) {

			// Mapped from 0 need to handle independently
			if (parent.getParent() == 0)
				throw new InvalidDataException("Invalid parent ID");
			else {
				// The relation removed is the one between currentReq and childReq as given; the
				// parent found above only serves to reject the default-root case.
				requirementManager.removeChild(currentReq, childReq);

				// Add issue history
				Issue currentReqIssue = issueManager.getIssueObject(currentReq);
				Issue childReqIssue = issueManager.getIssueObject(childReq);
				if (currentReqIssue != null && childReqIssue != null) {
					PluginUtil.createChangeHistoryLog(currentReqIssue, childReqIssue, "Remove Child Requirement");
					PluginUtil.createChangeHistoryLog(childReqIssue, currentReqIssue, "Remove Parent Requirement");
				}
				// add to default parent
				Issue childIssue = issueManager.getIssueObject(childReq);
				if (childIssue != null) {
					// Both sides of the new root link use the child's project id, matching
					// addToDefaultParent.
					requirementManager.addParent(childReq, childIssue.getProjectId(), PluginConstant.ROOT_REQUIREMENT_ID,
							childIssue.getProjectId());
				}
			}
		}
	}

	/**
	 * Remove default parent. This will remove the parent only for root
	 * requirement which has a default parent.
	 */
	@Override
	public void removeDefaultParent(Long currentReq) throws InvalidDataException {
		ReqRelationOutputBean parent = requirementManager.getParent(currentReq);
		if (parent != null) {
			if (parent.getParent() == 0) {
				// The link is removed with ROOT_REQUIREMENT_ID as the parent side, the same id
				// that removeChild and addToDefaultParent use when they create root links.
				requirementManager.removeChild(PluginConstant.ROOT_REQUIREMENT_ID, currentReq);
			}
		}
	}

	/**
	 * The outcome depends on the current parent relation. Under the default root, the requirement
	 * is moved to parentReq with history. Under another requirement, InvalidDataException is
	 * raised. With no relation, the parent link is added directly below. If the requirement is
	 * under the root but its issue no longer resolves, the root link is still removed and control
	 * falls through to that direct add.
	 */
	@Override
	public ReqRelationOutputBean addParent(Long currentReq, Long currentProject, Long parentReq, Long parentProject)
			throws InvalidDataException {
		// removes default parent
		ReqRelationOutputBean parent = requirementManager.getParent(currentReq);
		if (parent != null) {
			if (parent.getParent() == 0) {
				requirementManager.removeChild(PluginConstant.ROOT_REQUIREMENT_ID, currentReq);

				Issue childIssue = issueManager.getIssueObject(currentReq);
				if (childIssue != null) {
					// now adds it to parentId
					ReqRelationOutputBean newparent = requirementManager.addParent(childIssue.getId(), currentProject,
							parentReq, parentProject);
					// Add issue history
					Issue currentReqIssue = issueManager.getIssueObject(currentReq);
					Issue parentReqIssue = issueManager.getIssueObject(parentReq);
					if (currentReqIssue != null && parentReqIssue != null) {
						PluginUtil.createChangeHistoryLog(currentReqIssue, parentReqIssue, "Add Parent Requirement");
						PluginUtil.createChangeHistoryLog(parentReqIssue, currentReqIssue, "Add Child Requirement");
					}

					return newparent;
				}
			} else {
				throw new InvalidDataException("Requirement already has a parent");
			}
		}

		ReqRelationOutputBean newparent = requirementManager.addParent(currentReq, currentProject, parentReq,
				parentProject);
		// Add issue history
		Issue currentReqIssue = issueManager.getIssueObject(currentReq);
		Issue parentReqIssue = issueManager.getIssueObject(parentReq);
		PluginUtil.createChangeHistoryLog(currentReqIssue, parentReqIssue, "Add Parent Requirement");
		PluginUtil.createChangeHistoryLog(parentReqIssue, currentReqIssue, "Add Child Requirement");

		return newparent;
	}

	/**
	 * The relation is read before removal so that the former parent id is still known for the
	 * history entries written afterwards; currentReq is expected to have a parent relation.
	 */
	@Override
	public void removeParent(Long currentReq) throws InvalidDataException {
		ReqRelationOutputBean parent = requirementManager.getParent(currentReq);
		requirementManager.removeParent(currentReq);

		// Add issue history
		Issue currentReqIssue = issueManager.getIssueObject(currentReq);
		Issue parentReqIssue = issueManager.getIssueObject(parent.getParent());
		PluginUtil.createChangeHistoryLog(currentReqIssue, parentReqIssue, "Remove Parent Requirement");
		PluginUtil.createChangeHistoryLog(parentReqIssue, currentReqIssue, "Remove Child Requirement");

	}

	/**
	 * Returns the manager's relation with its parent and child issues attached, or null when
	 * currentReq has no requirement parent. Suite membership is not consulted here, which is why
	 * callers ask the suite manager separately when this returns null.
	 */
	@Override
	public ReqRelationOutputBean getParent(Long currentReq) throws InvalidDataException {
		ReqRelationOutputBean parent = requirementManager.getParent(currentReq);
		if(parent != null) {
			Issue parentIssue = issueManager.getIssueObject(parent.getParent());
			Issue childIssue = issueManager.getIssueObject(parent.getChild());
			parent.setParentIssue(parentIssue);
			parent.setChildIssue(childIssue);
		}
		return parent;
	}

	/**
	 * Attaches issues to each child relation. A relation whose child issue does not resolve is
	 * still returned but carries no issue objects; areChildrenPassedFilters skips such entries by
	 * testing getChildIssue for null. The manager's collection is returned as is, possibly null.
	 */
	@Override
	public Collection<ReqRelationOutputBean> getChildren(Long currentReq) throws InvalidDataException {
		Collection<ReqRelationOutputBean> rootRequirements = requirementManager.getChildren(currentReq);
		if (rootRequirements != null && rootRequirements.size() > 0) {
			for (ReqRelationOutputBean item : rootRequirements) {
				Issue parentIssue = issueManager.getIssueObject(item.getParent());
				Issue childIssue = issueManager.getIssueObject(item.getChild());
				if (childIssue != null) {
					item.setParentIssue(parentIssue);
					item.setChildIssue(childIssue);
				}
			}
		}
		return rootRequirements;
	}

	/**
	 * Counts the requirement-typed children from getUniqueChildRequirements; its null result for
	 * an empty project becomes 0.
	 */
	@Override
	public int getUniqueChildRequirementsCount(Long projectId) throws InvalidDataException {
		log.debug("getUniqueChildRequirementsCount");
		// Get all the children
		Set<ReqRelationOutputBean> allReqRelations = getUniqueChildRequirements(projectId);
		if(allReqRelations != null) {
			return allReqRelations.size();
		}
		return 0;
	}

	/**
	 * Keeps a root relation only when its child issue resolves, has a Requirement issue type, and
	 * either passes the filters itself or has a descendant that does. A failing parent thus stays
	 * visible as the path to a matching child: if root R fails but its grandchild G passes, R is
	 * returned. Order follows the manager's collection, and the result is never null.
	 */
	@Override
	public Collection<ReqRelationOutputBean> getRootRequirements(Long projectId, List<TreeFilterItem> filters)
			throws InvalidDataException {
		log.info("Retrieves the children of root:");
		Collection<ReqRelationOutputBean> rootRequirements = requirementManager.getRootRequirements(projectId);
		Collection<ReqRelationOutputBean> filteredRequirements = new ArrayList<ReqRelationOutputBean>();
		if (rootRequirements != null && rootRequirements.size() > 0) {
			for (ReqRelationOutputBean rootItem : rootRequirements) {
				Issue childIssue = issueManager.getIssueObject(rootItem.getChild());
				if (childIssue != null
						&& this.synapseConfig.getIssueTypeIds("Requirement").contains(childIssue.getIssueType().getId())) {
					boolean isPassed = PluginUtil.isFilterPassed(childIssue, filters);
					if (isPassed) {
						rootItem.setChildIssue(childIssue);
						filteredRequirements.add(rootItem);
					} else {
						boolean areChildrenPassed = areChildrenPassedFilters(childIssue.getId(), filters);
						if(areChildrenPassed) {
							rootItem.setChildIssue(childIssue);
							filteredRequirements.add(rootItem);
						}
					}
				}
			}
		}
		return filteredRequirements;
	}

	/**
	 * Depth-first search that returns true at the first descendant, at any depth, that passes the
	 * filters. A child whose issue is missing is skipped together with its whole subtree. The
	 * recursion ends only if the links form no cycle; reorderRequirements checks for loops with
	 * hasRecursiveReferenceInParent in one of its cases.
	 */
	@Override
	public boolean areChildrenPassedFilters(Long requirementId, List<TreeFilterItem> filters)
			throws InvalidDataException {
		Collection<ReqRelationOutputBean> children = getChildren(requirementId);
		if (children != null && children.size() > 0) {
			for (ReqRelationOutputBean child : children) {
				Issue childIssue = child.getChildIssue();
				if (childIssue != null) {
					boolean isPassed = PluginUtil.isFilterPassed(childIssue, filters);
					if (isPassed)
						return true;
					else if (areChildrenPassedFilters(child.getChild(), filters))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Applies the same keep rule as getRootRequirements to the direct children of
	 * currentRequirementId, but without the issue-type check. Each child's issue comes from
	 * getChildren, so it is null when the child issue did not resolve, and it is passed to
	 * isFilterPassed as it is. The result is never null.
	 */
	@Override
	public Collection<ReqRelationOutputBean> getChildrenFiltered(Long currentProjectId, Long currentRequirementId,
			List<TreeFilterItem> filters) throws InvalidDataException {
		Collection<ReqRelationOutputBean> children = getChildren(currentRequirementId);
		Collection<ReqRelationOutputBean> filteredRequirements = new ArrayList<ReqRelationOutputBean>();
		if (children != null && children.size() > 0) {
			for (ReqRelationOutputBean child : children) {
				Issue childIssue = child.getChildIssue();
				boolean isPassed = PluginUtil.isFilterPassed(childIssue, filters);
				if (isPassed) {
					filteredRequirements.add(child);
				} else {
					boolean areChildrenPassed = areChildrenPassedFilters(child.getChild(), filters);
					if(areChildrenPassed) {
						filteredRequirements.add(child);
					}
				}				
			}
		}
		return filteredRequirements;
	}

	/**
	 * The count comes straight from the manager; reorderRequirements uses it to decide whether the
	 * source and target are leaves.
	 */
	@Override
	public int getChildrenCount(Long currentReq) throws InvalidDataException {
		return requirementManager.getChildrenCount(currentReq);
	}

	/**
	 * Puts childReq under the root only when it is non-null, resolves to an issue and has no
	 * requirement parent relation. Suite membership is not checked, and projectId is used for both
	 * sides of the link. For a requirement that already has any parent, including the root, it
	 * changes nothing; reorderRequirements relies on this after removeChild has already
	 * re-attached the source.
	 */
	@Override
	public void addToDefaultParent(Long childReq, Long projectId) throws InvalidDataException {
		log.info("Add child requirement with Id :" + childReq + " to default parent 0");
		// Add to default parent if requirement is not already lined with any parents
		if (childReq != null) {
			Issue childReqIssue = issueManager.getIssueObject(childReq);
			if (childReqIssue != null) {
				ReqRelationOutputBean parent = getParent(childReq);
				if (parent == null) {
					// Add to default parent
					requirementManager.addChild(PluginConstant.ROOT_REQUIREMENT_ID, projectId, childReq, projectId);

				}
			}
		}
	}

	/**
	 * Returns the stored relation for one parent and child pair without attaching issues, unlike
	 * getParent.
	 */
	@Override
	public ReqRelationOutputBean getRequirementRelation(Long parentReq, Long childReq) {
		return requirementManager.getRequirementRelation(parentReq, childReq);
	}

	/**
	 * Returns a new list holding id only when id is non-null and type is exactly "Issue", compared
	 * case-sensitively; otherwise the list is empty, never null.
	 */
	@Override
	public List<Long> getExclusionIssueList(Long id, String type) {

		List<Long> sameIssueId = new ArrayList<Long>();
		if (id != null && "Issue".equals(type)) {
			sameIssueId.add(id);
		}
		return sameIssueId;
	}

	/**
	 * project must be non-null; only its id is passed on.
	 */
	@Override
	public boolean removeAllDefaultChildren(Project project) throws InvalidDataException {
		return requirementManager.removeAllDefaultChildren(project.getId());
	}

	/**
	 * Narrows the manager's set to relations whose child issue resolves and has a Requirement
	 * issue type id, and the LinkedHashSet keeps the manager's iteration order. There are two
	 * kinds of empty result: null when the manager returned nothing, and an empty set when
	 * relations existed but none qualified.
	 */
	@Override
	public Set<ReqRelationOutputBean> getUniqueChildRequirements(Long projectId) throws InvalidDataException {
		Set<ReqRelationOutputBean> eligibleReqRelations = new LinkedHashSet<ReqRelationOutputBean>();
		// Get all the children
		Set<ReqRelationOutputBean> allReqRelations = requirementManager.getUniqueChildRequirements(projectId);
		if(allReqRelations != null && allReqRelations.size() > 0) {
			List<String> requirementIds = synapseConfig.getIssueTypeIds("Requirement");
			for(ReqRelationOutputBean reqRelation : allReqRelations) {
				Issue childIssue = issueManager.getIssueObject(reqRelation.getChild());
				if(childIssue != null) {
					if(requirementIds.contains(childIssue.getIssueTypeId())) {
						eligibleReqRelations.add(reqRelation);
					}					
				}
			}
			return eligibleReqRelations;
		}
		return null;
	}

	/**
	 * Moves sourceId relative to targetId. With isSibling the source joins the target's parent and
	 * is ordered next to the target; otherwise it becomes a child of the target. targetId may be a
	 * requirement issue or, when no issue has that id, a suite id, which makes the target a
	 * branch. One of four cases runs, chosen by whether the source and the target are leaves, and
	 * a null targetId moves the source to the root instead. Returns the source issue; a source
	 * that does not resolve raises InvalidDataException.
	 */
	@Override
	public Issue reorderRequirements(Long sourceId, final Long targetId, final boolean isSibling)
			throws InvalidDataException {
		ReqRelationOutputBean srcParentReq;
		ReqRelationOutputBean tgtParentReq;
		ReqSuiteOutputBean srcParentSuite = null;
		ReqSuiteOutputBean tgtParentSuite = null;
		boolean isTargetABranch = false;
		// Both stay 0 when targetId is neither an issue nor an existing suite; the cases below
		// then work with 0 as the target id.
		Long targetItemId = 0l;
		Long targetProjectId = 0l;
		Issue sourceIssue = issueManager.getIssueObject(sourceId);
		if (sourceId != null && sourceIssue != null) {
			// Check for Target as Normal Issue
			Issue targetIssue = issueManager.getIssueObject(targetId);
			if (targetIssue == null) {
				if (targetId != null) {
					// Suite ids are ints, so targetId is narrowed with intValue; a value above
					// Integer.MAX_VALUE wraps to a different int.
					ReqSuiteOutputBean reqSuite = requirementSuiteManager.getSuite(targetId.intValue());
					if (reqSuite != null) {
						targetItemId = (long) reqSuite.getId();
						targetProjectId = reqSuite.getProject();
						isTargetABranch = true;
					}
				}
			} else {
				targetItemId = targetId;
				targetProjectId = targetIssue.getProjectId();
			}
			// Check Source Parent and Target Parent
			srcParentReq = getParent(sourceId);
			if (srcParentReq == null) {
				ReqSuiteMemberOutputBean member = requirementSuiteManager.getParent(sourceId,
						sourceIssue.getProjectId());
				if (member != null)
					srcParentSuite = requirementSuiteManager.getSuite(member.getReqSuiteOutputBean().getId());
			}
			if (targetId != null) {
				// Same lookup for the target; for a suite target this asks for a requirement
				// parent of the suite's id.
				tgtParentReq = getParent(targetItemId);
				if (tgtParentReq == null) {
					ReqSuiteMemberOutputBean member = requirementSuiteManager.getParent(targetItemId, targetProjectId);
					if (member != null)
						tgtParentSuite = requirementSuiteManager.getSuite(member.getReqSuiteOutputBean().getId());
				}
				// Check for source and target has no children
				int childCount = getChildrenCount(sourceId);
				// A node is a leaf when it has no child relations: a count of 0 gives true, a
				// count of 2 gives false. A suite target is never a leaf, so a drop onto a suite
				// always goes through case 2 or case 4.
				boolean isSourceLeaf = (childCount > 0) ? false : true, isTargetLeaf = false;
				if (isTargetABranch)
					isTargetLeaf = false;
				else {
					childCount = getChildrenCount(targetItemId);
					isTargetLeaf = (childCount > 0) ? false : true;
				}
				// Check Validation type 1
				if (isSourceLeaf && isTargetLeaf) {
					if (srcParentReq != null) {
						if (srcParentReq != null && srcParentReq.getParent() == 0) {
							removeDefaultParent(sourceId);
						} else {
							// removeChild also re-attaches the source under the root. The later
							// addChild or addSuiteMember strips that root link again, and in the
							// root-sibling branch addToDefaultParent finds the parent and adds
							// nothing.
							removeChild(srcParentReq.getParent(), sourceId);
						}
					} else if (srcParentSuite != null) {
						ReqSuiteMemberOutputBean member = requirementSuiteManager.getParent(sourceId,
								sourceIssue.getProjectId());
						if (member != null) {
							requirementSuiteManager.deleteRelation(member.getReqSuiteOutputBean().getId(), sourceId);
						}
					}
					if (isSibling) {
						if (tgtParentReq != null) {
							addChild(tgtParentReq.getParent(), tgtParentReq.getParentProject(), sourceId,
									sourceIssue.getProjectId());
							ReqRelationOutputBean srcReqRelation = requirementManager
									.getRequirementLinkEntity(tgtParentReq.getParent(), sourceId);
							ReqRelationOutputBean tgtReqRelation = requirementManager
									.getRequirementLinkEntity(tgtParentReq.getParent(), targetItemId);
							// reorderMembers takes the source link id and the reference link id;
							// both links must belong to the target's parent, which is why the
							// source is added there first.
							requirementManager.reorderMembers(srcReqRelation.getId(), tgtReqRelation.getId());
						} else if (tgtParentSuite != null) {
							addSuiteMember(tgtParentSuite.getId(), sourceId, sourceIssue.getProjectId());
							ReqSuiteMemberOutputBean srcMemberSuite = requirementSuiteManager
									.getSuiteMember(tgtParentSuite.getId(), sourceId);
							ReqSuiteMemberOutputBean tgtMemberSuite = requirementSuiteManager
									.getSuiteMember(tgtParentSuite.getId(), targetItemId);
							requirementSuiteManager.reorderMembers(srcMemberSuite.getId(), tgtMemberSuite.getId());
						} else {
							addToDefaultParent(sourceId, sourceIssue.getProjectId());
							ReqRelationOutputBean srcReqRelation = requirementManager
									.getRequirementLinkEntity(PluginConstant.ROOT_REQUIREMENT_ID, sourceId);
							ReqRelationOutputBean tgtReqRelation = requirementManager
									.getRequirementLinkEntity(PluginConstant.ROOT_REQUIREMENT_ID, targetItemId);
							requirementManager.reorderMembers(srcReqRelation.getId(), tgtReqRelation.getId());
						}
					} else {
						// Not a sibling move: the source becomes a child of the leaf target and is
						// reordered with no reference member.
						if (targetId != null) {
							addChild(targetItemId, targetProjectId, sourceIssue.getId(), sourceIssue.getProjectId());
							ReqRelationOutputBean srcReqRelation = requirementManager
									.getRequirementLinkEntity(targetItemId, sourceId);
							requirementManager.reorderMembers(srcReqRelation.getId(), null);
						}

					}
				}
				// Check Validation type 2
				if (isSourceLeaf && (!isTargetLeaf)) {
					if (isSibling) {
						if (tgtParentSuite != null) {
							// A target inside the project's default suite, whose name is
							// "default-" followed by the project id (for example "default-10100"),
							// cannot take a requirement issue as a sibling, so the move is refused
							// before anything is detached.
							ReqSuiteOutputBean defaultSuite = requirementSuiteManager
									.getSuiteByName("default-" + sourceIssue.getProjectId(), sourceIssue.getProjectId());
							if (defaultSuite != null
									&& defaultSuite.getId().intValue() == tgtParentSuite.getId().intValue()) {
								throw new InvalidDataException(
										i18nHelper.getText("synapserm.req.suite.error.req.issue.as.root"));
							}
						}
						if (tgtParentReq != null) {
							// Check the Source is also sibling
							if (srcParentReq != null) {
								if (srcParentReq != null && srcParentReq.getParent() == 0) {
									removeDefaultParent(sourceId);
								} else {
									removeChild(srcParentReq.getParent(), sourceId);
								}
							} else if (srcParentSuite != null) {
								ReqSuiteMemberOutputBean member = requirementSuiteManager.getParent(sourceId,
										sourceIssue.getProjectId());
								requirementSuiteManager.deleteRelation(member.getReqSuiteOutputBean().getId(),
										sourceId);
							} else {
								removeDefaultParent(sourceId);
							}
							addChild(tgtParentReq.getParent(), tgtParentReq.getParentProject(), sourceId,
									sourceIssue.getProjectId());
							ReqRelationOutputBean srcReqRelation = requirementManager
									.getRequirementLinkEntity(tgtParentReq.getParent(), sourceId);
							ReqRelationOutputBean tgtReqRelation = requirementManager
									.getRequirementLinkEntity(tgtParentReq.getParent(), targetItemId);
							requirementManager.reorderMembers(srcReqRelation.getId(), tgtReqRelation.getId());
						} else if (tgtParentSuite != null) {
							addSuiteMember(tgtParentSuite.getId(), sourceId, sourceIssue.getProjectId());
							ReqSuiteMemberOutputBean srcMemberSuite = requirementSuiteManager
									.getSuiteMember(tgtParentSuite.getId(), sourceId);
							ReqSuiteMemberOutputBean tgtMemberSuite = requirementSuiteManager
									.getSuiteMember(tgtParentSuite.getId(), targetItemId);
							requirementSuiteManager.reorderMembers(srcMemberSuite.getId(), tgtMemberSuite.getId());
						} else {
							// The target sits at the root: the source is detached and re-attached
							// to the root, then ordered beside the target among the root links.
							if (srcParentReq != null) {
								if (srcParentReq != null && srcParentReq.getParent() == 0) {
									removeDefaultParent(sourceId);
								} else {
									removeChild(srcParentReq.getParent(), sourceId);
								}
								addToDefaultParent(sourceId, sourceIssue.getProjectId());
							} else if (srcParentSuite != null) {
								ReqSuiteMemberOutputBean member = requirementSuiteManager.getParent(sourceId,
										sourceIssue.getProjectId());
								requirementSuiteManager.deleteRelation(member.getReqSuiteOutputBean().getId(),
										sourceId);
							}
							ReqRelationOutputBean srcReqRelation = requirementManager
									.getRequirementLinkEntity(PluginConstant.ROOT_REQUIREMENT_ID, sourceId);
							ReqRelationOutputBean tgtReqRelation = requirementManager
									.getRequirementLinkEntity(PluginConstant.ROOT_REQUIREMENT_ID, targetItemId);
							requirementManager.reorderMembers(srcReqRelation.getId(), tgtReqRelation.getId());
						}
					} else {
						if (srcParentReq != null) {
							// Child move. A source that already hangs directly under the target is
							// left as it is.
							if (srcParentReq.getParent().longValue() != targetItemId.longValue()) {
								if (isTargetABranch) {
									// Moving into a suite requires canBeAFirstChild. With a
									// requirement parent present, that holds only for the default
									// root link, so a requirement nested under another requirement
									// is rejected.
									boolean isValid = canBeAFirstChild(sourceIssue.getId());
									if (!isValid)
										throw new InvalidDataException(i18nHelper.getText(
												"synapserm.req.suite.error.member.not.root", sourceIssue.getKey()));
								}
								if (srcParentReq != null && srcParentReq.getParent() == 0) {
									removeDefaultParent(sourceId);
								} else {
									removeChild(srcParentReq.getParent(), sourceId);
								}
								// Add to Requirement Suite if the targetItemId is a Suite id
								if (isTargetABranch) {
									// addSuiteMember returns the new membership, which is then
									// ordered against the last member that getSuiteMembers lists;
									// with three members, index 3 - 1 = 2 picks the third.
									ReqSuiteMemberOutputBean newMember = addSuiteMember(targetItemId.intValue(),
											sourceId, sourceIssue.getProjectId());
									// Re order
									Collection<ReqSuiteMemberOutputBean> allMembers = requirementSuiteManager
											.getSuiteMembers(targetItemId.intValue());
									if (allMembers != null && allMembers.size() > 0) {
										ReqSuiteMemberOutputBean lastMember = allMembers
												.toArray(new ReqSuiteMemberOutputBean[allMembers.size()])[allMembers
														.size() - 1];
										requirementSuiteManager.reorderMembers(newMember.getId(), lastMember.getId());
									} else {
										requirementSuiteManager.reorderMembers(newMember.getId(), null);
									}

								} else {
									addChild(targetItemId, targetProjectId, sourceId, sourceIssue.getProjectId());
									ReqRelationOutputBean srcReqRelation = requirementManager
											.getRequirementLinkEntity(targetItemId, sourceId);
									requirementManager.reorderMembers(srcReqRelation.getId(), null);
								}
							}
						} else if (srcParentSuite != null) {
							// Here the source has no requirement parent but is a suite member, so
							// canBeAFirstChild decides by its suite membership.
							boolean isValid = canBeAFirstChild(sourceIssue.getId());
							if (!isValid)
								throw new InvalidDataException(i18nHelper
										.getText("synapserm.req.suite.error.member.not.root", sourceIssue.getKey()));
							if (isTargetABranch) {
								// addSuiteMember removes the old suite membership itself, so this
								// path needs no deleteRelation, unlike the requirement-target path
								// below.
								addSuiteMember(targetItemId.intValue(), sourceId, sourceIssue.getProjectId());
							} else {
								requirementSuiteManager.deleteRelation(srcParentSuite.getId(), sourceId);
								addChild(targetItemId, targetProjectId, sourceId, sourceIssue.getProjectId());
								ReqRelationOutputBean srcReqRelation = requirementManager
										.getRequirementLinkEntity(targetItemId, sourceId);
								requirementManager.reorderMembers(srcReqRelation.getId(), null);
							}
						} else {
							// The source has no parent of either kind and is linked straight under
							// the target.
							addChild(targetItemId, targetProjectId, sourceId, sourceIssue.getProjectId());
							ReqRelationOutputBean srcReqRelation = requirementManager
									.getRequirementLinkEntity(targetItemId, sourceId);
							requirementManager.reorderMembers(srcReqRelation.getId(), null);
						}

					}
				}
				// Check Validation type 3
				if ((!isSourceLeaf) && isTargetLeaf) {
					// Check for Recursive Reference
					boolean hasRecursiveReference = requirementManager.hasRecursiveReferenceInParent(sourceId, targetItemId);
					if (hasRecursiveReference) {
						log.debug("Recursive reference found in parent linking");
						throw new InvalidDataException(i18nHelper.getText(
								"errormessage.requirement.validation.recursive.reference.on.parentlink",
								sourceIssue.getKey()));
					}

					// sameParent holds when both have the same requirement parent or the same
					// suite. defaultParent holds when neither has a requirement parent, and that
					// includes suite members.
					boolean sameParent = false, defaultParent = false;
					if (srcParentReq != null && tgtParentReq != null) {
						if (srcParentReq.getParent().longValue() == tgtParentReq.getParent().longValue()) {
							sameParent = true;
						}
					} else if (srcParentSuite != null && tgtParentSuite != null) {
						if (srcParentSuite.getId().intValue() == tgtParentSuite.getId().intValue()) {
							sameParent = true;
						}
					}
					if (srcParentReq == null && tgtParentReq == null) {
						defaultParent = true;
					}
					// Remove all previous links
					if (srcParentReq != null) {
						if (!sameParent) {
							if (srcParentReq != null && srcParentReq.getParent() == 0) {
								removeDefaultParent(sourceId);
							} else {
								removeChild(srcParentReq.getParent(), sourceId);
							}
						} else {
							// A sibling move within the same requirement parent keeps the existing
							// link and only reorders it.
							if (!isSibling) {
								if (srcParentReq != null && srcParentReq.getParent() == 0) {
									removeDefaultParent(sourceId);
								} else {
									removeChild(srcParentReq.getParent(), sourceId);
								}
							}
						}

					} else if (srcParentSuite != null) {
						ReqSuiteMemberOutputBean member = requirementSuiteManager.getParent(sourceId,
								sourceIssue.getProjectId());
						requirementSuiteManager.deleteRelation(member.getReqSuiteOutputBean().getId(), sourceId);
					}
					if (isSibling) {
						if (tgtParentReq != null) {
							// With sameParent the source link was kept above, so it is not added
							// again.
							if (!sameParent) {
								addChild(tgtParentReq.getParent(), tgtParentReq.getParentProject(), sourceId,
										sourceIssue.getProjectId());
							}
							ReqRelationOutputBean srcReqRelation = requirementManager
									.getRequirementLinkEntity(tgtParentReq.getParent(), sourceId);
							ReqRelationOutputBean tgtReqRelation = requirementManager
									.getRequirementLinkEntity(tgtParentReq.getParent(), targetItemId);
							requirementManager.reorderMembers(srcReqRelation.getId(), tgtReqRelation.getId());
						} else if (tgtParentSuite != null) {
							addSuiteMember(tgtParentSuite.getId(), sourceId, sourceIssue.getProjectId());
							ReqSuiteMemberOutputBean srcMemberSuite = requirementSuiteManager
									.getSuiteMember(tgtParentSuite.getId(), sourceId);
							ReqSuiteMemberOutputBean tgtMemberSuite = requirementSuiteManager
									.getSuiteMember(tgtParentSuite.getId(), targetItemId);
							requirementSuiteManager.reorderMembers(srcMemberSuite.getId(), tgtMemberSuite.getId());
						} else {
							// Here the source has no requirement parent and the target has neither
							// parent kind, so both are ordered among the root links.
							if (defaultParent) {
								ReqRelationOutputBean srcReqRelation = requirementManager
										.getRequirementLinkEntity(PluginConstant.ROOT_REQUIREMENT_ID, sourceId);
								ReqRelationOutputBean tgtReqRelation = requirementManager
										.getRequirementLinkEntity(PluginConstant.ROOT_REQUIREMENT_ID, targetItemId);
								requirementManager.reorderMembers(srcReqRelation.getId(), tgtReqRelation.getId());
							} else {
								// The source had a requirement parent and was detached above.
								// addToDefaultParent puts it under the root unless removeChild
								// already did, and the source is then ordered with no reference
								// member.
								addToDefaultParent(sourceId, sourceIssue.getProjectId());
								ReqRelationOutputBean srcReqRelation = requirementManager
										.getRequirementLinkEntity(PluginConstant.ROOT_REQUIREMENT_ID, sourceId);
								requirementManager.reorderMembers(srcReqRelation.getId(), null);
							}
						}
					} else {
						if (targetId != null) {
							addChild(targetItemId, targetProjectId, sourceId, sourceIssue.getProjectId());
							ReqRelationOutputBean srcReqRelation = requirementManager
									.getRequirementLinkEntity(targetItemId, sourceId);
							requirementManager.reorderMembers(srcReqRelation.getId(), null);
						}

					}
				}
				// Check Validation type 4
				if ((!isSourceLeaf) && (!isTargetLeaf)) {
					if (isSibling) {
						// Same default-suite restriction as in case 2.
						if (tgtParentSuite != null) {
							ReqSuiteOutputBean defaultSuite = requirementSuiteManager
									.getSuiteByName("default-" + sourceIssue.getProjectId(), sourceIssue.getProjectId());
							if (defaultSuite != null
									&& defaultSuite.getId().intValue() == tgtParentSuite.getId().intValue()) {
								throw new InvalidDataException(
										i18nHelper.getText("synapserm.req.suite.error.req.issue.as.root"));
							}
						}
						// Remove Parent
						if (srcParentReq != null) {
							if (srcParentReq != null && srcParentReq.getParent() == 0) {
								removeDefaultParent(sourceId);
							} else {
								removeChild(srcParentReq.getParent(), sourceId);
							}
						} else if (srcParentSuite != null) {
							ReqSuiteMemberOutputBean member = requirementSuiteManager.getParent(sourceId,
									sourceIssue.getProjectId());
							requirementSuiteManager.deleteRelation(member.getReqSuiteOutputBean().getId(), sourceId);
						}
						// Add as a sibling
						if (tgtParentReq != null) {
							addChild(tgtParentReq.getParent(), tgtParentReq.getParentProject(), sourceId,
									sourceIssue.getProjectId());
							ReqRelationOutputBean srcReqRelation = requirementManager
									.getRequirementLinkEntity(tgtParentReq.getParent(), sourceId);
							ReqRelationOutputBean tgtReqRelation = requirementManager
									.getRequirementLinkEntity(tgtParentReq.getParent(), targetItemId);
							requirementManager.reorderMembers(srcReqRelation.getId(), tgtReqRelation.getId());
						} else if (tgtParentSuite != null) {
							addSuiteMember(tgtParentSuite.getId(), sourceId, sourceIssue.getProjectId());
							ReqSuiteMemberOutputBean srcMemberSuite = requirementSuiteManager
									.getSuiteMember(tgtParentSuite.getId(), sourceId);
							ReqSuiteMemberOutputBean tgtMemberSuite = requirementSuiteManager
									.getSuiteMember(tgtParentSuite.getId(), targetItemId);
							requirementSuiteManager.reorderMembers(srcMemberSuite.getId(), tgtMemberSuite.getId());
						} else {
							addToDefaultParent(sourceId, sourceIssue.getProjectId());
							ReqRelationOutputBean srcReqRelation = requirementManager
									.getRequirementLinkEntity(PluginConstant.ROOT_REQUIREMENT_ID, sourceId);
							ReqRelationOutputBean tgtReqRelation = requirementManager
									.getRequirementLinkEntity(PluginConstant.ROOT_REQUIREMENT_ID, targetItemId);
							requirementManager.reorderMembers(srcReqRelation.getId(), tgtReqRelation.getId());
						}
					} else {
						if (srcParentReq != null) {
							if (srcParentReq != null && srcParentReq.getParent() == 0) {
								removeDefaultParent(sourceId);
							} else {
								removeChild(srcParentReq.getParent(), sourceId);
							}
						} else if (srcParentSuite != null) {
							ReqSuiteMemberOutputBean member = requirementSuiteManager.getParent(sourceId,
									sourceIssue.getProjectId());
							requirementSuiteManager.deleteRelation(member.getReqSuiteOutputBean().getId(), sourceId);
						}
						// A child move into a suite appends the source after the suite's last
						// listed member; a move under a requirement reorders it with no reference
						// member.
						if (isTargetABranch) {
							ReqSuiteMemberOutputBean newMember = addSuiteMember(targetItemId.intValue(), sourceId,
									sourceIssue.getProjectId());
							Collection<ReqSuiteMemberOutputBean> allMembers = requirementSuiteManager
									.getSuiteMembers(targetItemId.intValue());
							if (allMembers != null && allMembers.size() > 0) {
								ReqSuiteMemberOutputBean lastMember = allMembers
										.toArray(new ReqSuiteMemberOutputBean[allMembers.size()])[allMembers.size()
												- 1];
								requirementSuiteManager.reorderMembers(newMember.getId(), lastMember.getId());
							} else {
								requirementSuiteManager.reorderMembers(newMember.getId(), null);
							}
						} else {
							addChild(targetItemId, targetProjectId, sourceId, sourceIssue.getProjectId());
							ReqRelationOutputBean srcReqRelation = requirementManager
									.getRequirementLinkEntity(targetItemId, sourceId);
							requirementManager.reorderMembers(srcReqRelation.getId(), null);
						}					

					}
				}

			} else {
				// No target: the source ends under the root. A requirement parent other than the
				// root is dropped, and removeChild re-attaches the source to the root; an existing
				// root link is kept. The source is then reordered among the root links with no
				// reference member.
				if (srcParentReq != null && srcParentReq.getParent() != 0) {
					removeChild(srcParentReq.getParent(), sourceId);
				}
				addToDefaultParent(sourceId, sourceIssue.getProjectId());
				ReqRelationOutputBean srcReqRelation = requirementManager.getRequirementLinkEntity(PluginConstant.ROOT_REQUIREMENT_ID, sourceId);
				requirementManager.reorderMembers(srcReqRelation.getId(), null);
			}
		} else {
			throw new InvalidDataException(i18nHelper.getText("synapserm.req.suite.error.reorder.src.invalid"));
		}
		return sourceIssue;
	}

	/**
	 * Clears the member's previous placement before adding it to suiteId: a default root link is
	 * removed, or else an existing suite membership is deleted. A non-root requirement parent is
	 * left in place. Returns the manager's new membership bean, which callers use for reordering.
	 */
	private ReqSuiteMemberOutputBean addSuiteMember(final Integer suiteId, final Long memberIssueId,
			final Long memberProjectId) throws InvalidDataException {
		// Remove Default Parent if exists
		ReqRelationOutputBean oldParent = getParent(memberIssueId);
		if (oldParent != null) {
			if (oldParent.getParent() == 0)
				removeDefaultParent(memberIssueId);
		} else {
			// Check for requirement suite member
			ReqSuiteMemberOutputBean member = requirementSuiteManager.getParent(memberIssueId, memberProjectId);
			if (member != null) {
				requirementSuiteManager.deleteRelation(member.getReqSuiteOutputBean().getId(), memberIssueId);
			}
		}
		// Add to selected Suite Id
		return requirementSuiteManager.addRequirementMember(suiteId, memberIssueId, memberProjectId);
	}

	/**
	 * Decides whether an issue may become a top-level suite member. It is true when the
	 * requirement parent is the default root, or when there is no requirement parent and the issue
	 * already belongs to a suite. It is false for any other requirement parent, for an unparented
	 * issue outside every suite, and for an issue that does not resolve.
	 */
	private boolean canBeAFirstChild(final Long issueId) throws InvalidDataException {
		boolean isCanAdd = false;
		ReqRelationOutputBean parentReqRelation = getParent(issueId);
		if (parentReqRelation != null) {
			if (parentReqRelation.getParent() == 0)
				return true;
			else
				return false;
		} else {
			Issue currentIssue = issueManager.getIssueObject(issueId);
			if (currentIssue != null) {
				ReqSuiteMemberOutputBean parentSuite = requirementSuiteManager.getParent(issueId,
						currentIssue.getProjectId());
				if (parentSuite != null)
					return true;
				else
					return isCanAdd;
			} else
				return isCanAdd;
		}
	}

	/**
	 * Delegates entirely; no history entries are written and no relation is adjusted here.
	 */
	@Override
	public boolean changeProject(final Long currentReq, final Long project) throws InvalidDataException {		
		return requirementManager.changeProject(currentReq, project);
	}
}
