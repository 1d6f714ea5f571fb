package com.zalviria.synapserm.manager;

import com.zalviria.synapserm.bean.ReqRelationOutputBean;

import java.util.List;
import java.util.Set;

/**
 * Parent-child links between requirement issues. Each side carries its own project id, so a link
 * can cross projects.
 */
public interface RequirementManager {

	/**
	 * Add a requirement to be the child, to an existing parent requirement
	 * A recursive reference, an exception is thrown
	 * @param parentReqId parent requirement id
	 * @param parentProjectId parent project id 
	 * @param childReqId child requirement id
	 * @param childProjectId child project id
	 */
	public ReqRelationOutputBean addChild(Long parentReqId, Long parentProjectId, Long childReqId, Long childProjectId);
	
	/**
	 * Remove the child requirement, along with its children, from a parent requirement
	 * @param parentReqId parent requirement id
	 * @param childReqId child requirement id
	 */
	public boolean removeChild(Long parentReqId, Long childReqId);
	
	/**
	 * Add a requirement, to be a parent, to an existing child requirement
	 * A recursive reference, an exception is thrown
	 * @param childReqId child requirement id
	 * @param childProjectId child project id
	 * @param parentReqId parent requirement id
	 * @param parentProjectId parent project id
	 */
	public ReqRelationOutputBean addParent(Long childReqId, Long childProjectId, Long parentReqId, Long parentProjectId);
	
	
	/**
	 * Remove the parent requirement and its parent from a child requirement
	 * @param childReqId
	 */
	public boolean removeParent(Long childReqId);
	
	
	/**
	 * Fetch the parent requirement id for a given requirement id
	 * @param childReqId requirement id
	 * @return entity with all essential parent attributes
	 */
	public ReqRelationOutputBean getParent(Long childReqId);
	
	
	/**
	 * Fetch the children requirement ids for the given requirement id
	 * @param parentReqId requirement id
	 * @return Collection of ReqRelationOutputBean entity with all essential child requirements attributes
	 */
	List<ReqRelationOutputBean> getChildren(Long parentReqId);
	
	
	/**
	 * Fetch the directly mapped, parent-child requirement relation id
	 * @param parentReqId requirement id
	 * @param childReqId requirement id
	 * @return requirement entity 
	 * with all essential requirement attributes
	 */
	public ReqRelationOutputBean getRequirementRelation(Long parentReqId, Long childReqId);
	
	
	/**
	 * Fetches Root requirements for the project; Requirements without parents
	 * @return parent requirements
	 */
	List<ReqRelationOutputBean> getRootRequirements(Long projectId);
	
	
	/**
	 * Returns the total number of children the requirement having n levels 
	 * @param projectId
	 */
	int getUniqueChildRequirementsCount(Long projectId);
	
	/**
	 * The descendants counted by getUniqueChildRequirementsCount, returned as a Set.
	 */
	Set<ReqRelationOutputBean> getUniqueChildRequirements(Long projectId);
	
	
	int getChildrenCount(Long requirementId);
	/**
	 * Drops only the default child links of the project.
	 */
	boolean removeAllDefaultChildren(Long projectId);
	
	/**
	 * Cycle checks behind the recursive-reference rule of addChild and addParent.
	 */
	boolean hasRecursiveReferenceInChild(Long parentId, Long childId);
	boolean hasParent(Long childId);
	void removeChildren(Long parentId);
	boolean hasRecursiveReferenceInParent(Long childId, Long parentId);
	/**
	 * Takes an Integer id and a target position, unlike the Long requirement ids used elsewhere.
	 */
	boolean reorderMembers(Integer id, Integer position);
	
	ReqRelationOutputBean getRequirementLinkEntity(Long parentId, Long childId);
	/**
	 * The issue listener calls this on moves and on updates of linked requirements, so stored
	 * links follow the project.
	 */
	boolean changeProject(Long requirementId, Long projectId);
}
