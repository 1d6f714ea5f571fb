/*
 * Stores and queries a requirement hierarchy as ReqRelation rows in ActiveObjects, one row per
 * parent-child link holding both requirement ids, both project ids and a SEQUENCE value that
 * orders siblings under the same parent. SequenceManager supplies and rewrites those sequence
 * values, always scoped to rows sharing one PARENT. Lookups of a requirement's parent take the
 * first row whose CHILD matches, so the code treats each requirement as having a single parent.
 * The cycle checks and the root-list logic build on getParent and getChildren, walking the links
 * up or down one query at a time. When a requirement moves to another project, changeProject keeps
 * the project columns of its links in step.
 */
package com.zalviria.synapserm.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.zalviria.synapserm.ao.ReqRelation;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.constant.PluginConstant;
import com.zalviria.synapserm.helper.ChangeLogUtil;
import com.zalviria.synapserm.manager.RequirementManager;
import com.zalviria.synapserm.manager.SequenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class DefaultRequirementManager implements RequirementManager {
	
	private static final Logger log = Logger.getLogger(DefaultRequirementManager.class);

	/**
	 * Column names used in DBParam values. The where-clause strings below spell the same names as
	 * literals, so renaming a constant does not change the queries.
	 */
	public static final String PARENT = "PARENT";
	public static final String CHILD = "CHILD";
	public static final String PARENT_PROJECT = "PARENT_PROJECT";
	public static final String CHILD_PROJECT = "CHILD_PROJECT";
	
	private final ActiveObjects activeObjects;
	private final SequenceManager sequenceManager;
	
	public DefaultRequirementManager(ActiveObjects activeObjects, SequenceManager sequenceManager) {
		this.activeObjects = activeObjects;
		this.sequenceManager = sequenceManager;
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#addChild(java.lang.Long, java.lang.Long, java.lang.Long, java.lang.Long)
	 */
	@Override
	public ReqRelationOutputBean addChild(Long currentReq, Long currentProject, Long childReq, Long childProject) {
		// The new row's SEQUENCE is the next value within the group PARENT = currentReq, so the
		// child lands after its existing siblings in getChildren's ascending order.
		ReqRelation reqRelation = activeObjects.create(ReqRelation.class, 
				new DBParam(PARENT, currentReq),
				new DBParam(CHILD, childReq),
				new DBParam(PARENT_PROJECT, currentProject),
				new DBParam(CHILD_PROJECT, childProject),
				new DBParam("SEQUENCE", sequenceManager.getNextSequence(ReqRelation.class, new DBParam(PARENT, currentReq))),
				new DBParam("SEQ_BALANCER", SequenceManager.DEFAULT_SEQ_BALANCER));
		// The bean wraps the created row; null is returned only if create yields no entity.
		if(reqRelation != null)	{
			return new ReqRelationOutputBean(reqRelation);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#removeChild(java.lang.Long, java.lang.Long)
	 */
	@Override
	public boolean removeChild(Long currentReq, Long childReq) {
		// If several rows link the same pair, only the first returned is deleted and true is still
		// returned.
		ReqRelation[] children = activeObjects.find(ReqRelation.class, Query.select().where("PARENT = ? AND CHILD = ?", currentReq, childReq));
		if(children != null && children.length > 0) {
			activeObjects.delete(children[0]);
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#addParent(java.lang.Long, java.lang.Long, java.lang.Long, java.lang.Long)
	 */
	@Override
	public ReqRelationOutputBean addParent(Long currentReq, Long currentProject, Long parentReq, Long parentProject) {
		// Mirror of addChild with the roles swapped: the sequence is taken within parentReq's
		// children, so currentReq is appended last among them.
		ReqRelation reqRelation = activeObjects.create(ReqRelation.class, 
				new DBParam(PARENT, parentReq),
				new DBParam(CHILD, currentReq),
				new DBParam(PARENT_PROJECT, parentProject),
				new DBParam(CHILD_PROJECT, currentProject),
				new DBParam("SEQUENCE", sequenceManager.getNextSequence(ReqRelation.class, new DBParam(PARENT, parentReq))),
				new DBParam("SEQ_BALANCER", SequenceManager.DEFAULT_SEQ_BALANCER));
		if(reqRelation != null)	{
			return new ReqRelationOutputBean(reqRelation);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#removeParent(java.lang.Long)
	 */
	@Override
	public boolean removeParent(Long currentReq) {
		// Deletes the first row naming currentReq as child, whatever its parent is; other such
		// rows stay.
		ReqRelation[] parents = activeObjects.find(ReqRelation.class, Query.select().where("CHILD = ?", currentReq));
		if(parents != null && parents.length > 0) {
			activeObjects.delete(parents[0]);
			return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#getParent(java.lang.Long)
	 */
	@Override
	public ReqRelationOutputBean getParent(Long currentReq) {
		// Only the first matching row is used. The wrapped parent id can be a non-requirement
		// value such as ROOT_REQUIREMENT_ID or 0, which hasParent and
		// isGrandParentFoundInCurrentProject screen out.
		ReqRelation[] parents = activeObjects.find(ReqRelation.class, Query.select().where("CHILD = ?", currentReq));
		if(parents != null && parents.length > 0) {
			return new ReqRelationOutputBean(parents[0]);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#getChildren(java.lang.Long)
	 */
	@Override
	public List<ReqRelationOutputBean> getChildren(Long currentReq) {
		// Returns null rather than an empty list when there are no children, so callers such as
		// hasRecursiveReferenceInChild must check for null.
		ReqRelation[] children = activeObjects.find(ReqRelation.class, 
				Query.select().where("PARENT = ?", currentReq).order("SEQUENCE ASC"));
		if(children != null && children.length > 0) {
			List<ReqRelationOutputBean> allChildren = new ArrayList<ReqRelationOutputBean>();
			for(ReqRelation child : children) {
				allChildren.add(new ReqRelationOutputBean(child));
			}
			return allChildren;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#getUniqueChildRequirementsCount(java.lang.Long)
	 */
	@Override
	public int getUniqueChildRequirementsCount(Long projectId) {
		// DISTINCT applies to the selected row columns, so the count is the number of link rows
		// with this child project; 0 is returned only when find yields null.
		ReqRelation[] children = activeObjects.find(ReqRelation.class, 
				Query.select().distinct().where("CHILD_PROJECT = ? ", projectId));
		if(children != null) {
			log.debug("Children count is "+children.length);
			return children.length;
		} else {
			log.debug("No Children found");
			return 0;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#getRootRequirements(java.lang.Long)
	 */
	@Override
	public List<ReqRelationOutputBean> getRootRequirements(Long projectId) {
		// Null is returned only when the project has neither root-level rows nor cross-project
		// children to show.
		ReqRelation[] children = activeObjects.find(ReqRelation.class, 
				Query.select().where("PARENT_PROJECT = ? AND PARENT = ?", projectId, PluginConstant.ROOT_REQUIREMENT_ID).order("SEQUENCE ASC"));
		// Root-level rows are added first in their own SEQUENCE order, then the qualifying
		// cross-project rows follow in theirs.
		List<ReqRelationOutputBean> allChildren = new LinkedList<ReqRelationOutputBean>();
		if(children != null && children.length > 0) {
			for(ReqRelation child : children) {
				allChildren.add(new ReqRelationOutputBean(child));
			}
		}
		//Get the children in this project whose parent is in another project
		children = activeObjects.find(ReqRelation.class, 
				Query.select().where("PARENT_PROJECT != ? AND CHILD_PROJECT = ?", projectId, projectId).order("SEQUENCE ASC"));
		if(children != null) {
			for(ReqRelation child : children) {
				log.debug("Orphan child found: "+child.getChild());
				//Check if the orphan child has an ancestor in this project
				boolean grandParentFound = isGrandParentFoundInCurrentProject(child.getChild(), projectId);
				// Example: in project 10, child C has a parent P in project 20 whose parent G is
				// in project 10; the walk finds G's link, so C is left out because it already
				// shows under G.
				if(!grandParentFound) {
					allChildren.add(new ReqRelationOutputBean(child));
				}
			}
		}
		if(!allChildren.isEmpty()) {
			return allChildren;
		}
		return null;
	}
	
	/**
	 * Walks up from the given requirement through its parent rows, testing each row's
	 * PARENT_PROJECT; it stops at the first row in projectId or when no parent row (or a parent of
	 * 0) is found.
	 */
	private boolean isGrandParentFoundInCurrentProject(Long currentIssueId, Long projectId) {
		ReqRelationOutputBean parent = getParent(currentIssueId);
		// A parent value of 0 ends the walk as though no parent row existed.
		if(parent != null && parent.getParent() != 0) {
			log.debug("Parent is "+parent.getParent()+" for current requirement "+parent.getChild());
			// Compared with equals because both values are Long objects; == would compare
			// references.
			if(parent.getParentProject().equals(projectId)) {
				return true;
			} else {
				return isGrandParentFoundInCurrentProject(parent.getParent(), projectId);
			}
		} else {
			log.debug("No Parent for current requirement "+currentIssueId);
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#getChildrenCount(java.lang.Long)
	 */
	@Override
	public int getChildrenCount(Long currentReq) {
		// Counts rows in the database without loading them.
		return activeObjects.count(ReqRelation.class, Query.select().where("PARENT = ?", currentReq));
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#getRequirementRelation(java.lang.Long, java.lang.Long)
	 */
	@Override
	public ReqRelationOutputBean getRequirementRelation(Long parentReq, Long childReq) {
		ReqRelation[] relations = activeObjects.find(ReqRelation.class, Query.select().where("PARENT = ? AND CHILD = ?", parentReq, childReq));
		if(relations != null && relations.length > 0) {
			return new ReqRelationOutputBean(relations[0]);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#removeAllDefaultChildren(java.lang.Long)
	 */
	@Override
	public boolean removeAllDefaultChildren(Long projectId) {
		// Deletes every root-level link of the project; the result is true even when nothing
		// matched.
		ReqRelation[] defaultParents = activeObjects.find(ReqRelation.class, Query.select().where("PARENT_PROJECT = ? AND PARENT = ?", projectId, PluginConstant.ROOT_REQUIREMENT_ID));
		if(defaultParents != null && defaultParents.length > 0) {
			for(ReqRelation relation : defaultParents) {
				activeObjects.delete(relation);
			}
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#hasRecursiveReferenceInChild(java.lang.Long, java.lang.Long)
	 */
	@Override
	public boolean hasRecursiveReferenceInChild(Long rootId, Long nodeId) {
		log.debug("Checking recursive child reference, rootId:"+rootId+" and nodeId:"+nodeId);
		// Depth-first search down the children: true if rootId is nodeId or any descendant of it.
		// Example: rootId 5, nodeId 7, 7 has child 8, 8 has child 5, so the call on 8 then 5
		// returns true.
		if(rootId.equals(nodeId)) {
			return true;
		} else {
			List<ReqRelationOutputBean> children = getChildren(nodeId);
			if(children != null && children.size() > 0) {
				for(ReqRelationOutputBean child: children) {
					if(hasRecursiveReferenceInChild(rootId, child.getChild())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#hasParent(java.lang.Long)
	 */
	@Override
	public boolean hasParent(Long req) {
		log.debug("Checking if the Req :"+req+" already has parent");
		ReqRelationOutputBean parent = getParent(req);
		// A row whose parent is 0 counts as having no parent.
		if(parent != null && parent.getParent() != 0) {
			log.debug("Parent exists");
			return true;
		} else {
			log.debug("No parent yet");
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#removeChildren(java.lang.Long)
	 */
	@Override
	public void removeChildren(Long currentReq) {
		log.debug("Removing all children for the Requirement with ID :"+currentReq);
		// Every link under currentReq is removed, in no guaranteed order.
		ReqRelation[] reqLinks = activeObjects.find(ReqRelation.class, 
				Query.select().where("PARENT = ?", currentReq));
		if(reqLinks != null) {
			for(ReqRelation req : reqLinks) {
				activeObjects.delete(req);
				// Writes a change-log entry on the parent issue for each removed link, carrying
				// the key of the removed child issue; both issues are looked up through the issue
				// manager.
				ChangeLogUtil.create(ComponentAccessor.getIssueManager().getIssueObject(currentReq), "custom", "Remove Child Requirement", null, null, null, 
						(new StringBuffer().append(ComponentAccessor.getIssueManager().getIssueObject(req.getChild()).getKey()).toString()));
			}
			log.debug("Successfully removed!");
		} else {
			log.debug("No children found!");
		}
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#hasRecursiveReferenceInParent(java.lang.Long, java.lang.Long)
	 */
	@Override
	public boolean hasRecursiveReferenceInParent(Long rootId, Long nodeId) {
		log.debug("Checking recursive parent reference, rootId:"+rootId+" and nodeId:"+nodeId);
		// Walks up the parent chain: true if rootId is nodeId or any ancestor of it. Example:
		// rootId 3, nodeId 9, 9's parent is 4 and 4's parent is 3, so the calls on 4 then 3 return
		// true.
		if(rootId.equals(nodeId)) {
			return true;
		} else {
			ReqRelationOutputBean parent = getParent(nodeId);
			// The walk ends when no row has the current id as its child; the parent id of the last
			// row found, such as a root value, is itself looked up once more before that.
			if(parent != null && hasRecursiveReferenceInParent(rootId, parent.getParent())) {
				return true;
			}
		}
		return false;
	}	

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#reorderMembers(java.lang.Integer, java.lang.Integer)
	 */
	@Override
	public boolean reorderMembers(Integer sourceId, Integer refId) {
		// sourceId is the primary key of a link row, not a requirement id; its PARENT limits the
		// resequencing to that row's siblings, with refId passed through to SequenceManager.
		ReqRelation requirementLink = activeObjects.get(ReqRelation.class, sourceId);
		if(requirementLink != null) {
			sequenceManager.updateSequence(ReqRelation.class, new DBParam(PARENT, requirementLink.getParent()), sourceId, refId);
			log.debug("Resequencing of Requirements was Successful!");
		} else
			log.debug("Resequencing of Requirements was not successful!");
		// The result is true whether or not the link row was found.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#getUniqueChildRequirements(java.lang.Long)
	 */
	@Override
	public Set<ReqRelationOutputBean> getUniqueChildRequirements(Long projectId) {
		// Only CHILD and PARENT are selected, so the wrapped rows carry just those two fields;
		// whether the set drops duplicates rests on the bean's equals and hashCode.
		ReqRelation[] requirementLinks = activeObjects.find(ReqRelation.class, 
				Query.select("CHILD, PARENT").distinct().where("CHILD_PROJECT = ? ", projectId));
		Set<ReqRelationOutputBean> reqIds = new HashSet<ReqRelationOutputBean>();
		if(requirementLinks != null) {
			for(ReqRelation reqLink: requirementLinks) {
				ReqRelationOutputBean requirementLinkOutputBean = new ReqRelationOutputBean(reqLink);
				reqIds.add(requirementLinkOutputBean);
			}
			return reqIds;
		} else
			return null;
	}
	
	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#getRequirementLinkEntity(java.lang.Long, java.lang.Long)
	 */
	@Override
	public ReqRelationOutputBean getRequirementLinkEntity(Long parentReq, Long childReq) {
		log.debug("Retrieving ReqHierarchy entity with parentReq:"+parentReq+" and childReq:"+childReq);
		ReqRelation[] reqLinks = activeObjects.find(ReqRelation.class, 
				Query.select().where("PARENT = ? AND CHILD = ?", parentReq, childReq));
		if(reqLinks != null && reqLinks.length>0) {
			log.debug("Returning record with ID:"+reqLinks[0].getID());
			return new ReqRelationOutputBean(reqLinks[0]);
		}
		log.debug("No record found");
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapserm.manager.RequirementManager#changeProject(java.lang.Long, java.lang.Long)
	 */
	@Override
	public boolean changeProject(Long currentReq, Long project) {
		try {
			// The link above currentReq gets the new child project only when exactly one such row
			// exists.
			ReqRelation[] parents = activeObjects.find(ReqRelation.class, Query.select().where("CHILD = ?", currentReq));
			if(parents != null && parents.length == 1) {
				ReqRelation parent = parents[0];
				parent.setChildProject(project);
				parent.save();
			}
			// Every link below currentReq gets the new parent project, so root-list and count
			// queries by project follow the move.
			ReqRelation[] children = activeObjects.find(ReqRelation.class, Query.select().where("PARENT = ?", currentReq));
			if(children != null && children.length > 0) {
				for(ReqRelation child : children) {
					child.setParentProject(project);
					child.save();
				}
			}
		} catch(Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return false;
		}
		return true;
	}
}
