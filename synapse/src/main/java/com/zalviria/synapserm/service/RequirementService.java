/*
 * Declares operations on parent-child relations between issues, each addressed by a Long issue id,
 * plus the issue-picker methods inherited from IssuePickerService. Relations come back as
 * ReqRelationOutputBean, and the tree queries take a List of TreeFilterItem filters. All methods
 * but getRequirementRelation declare InvalidDataException.
 */
package com.zalviria.synapserm.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.issue.picker.IssuePickerService;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface RequirementService extends IssuePickerService {
	
	/**
	 * addChild and addParent carry a project id for each side, while removeChild, removeParent and
	 * getParent take issue ids only.
	 */
	public ReqRelationOutputBean addChild(Long parent, Long parentProject, Long child, Long childProject) throws InvalidDataException;
	
	public void removeChild(Long parent, Long child) throws InvalidDataException;

	public void removeDefaultParent(Long child) throws InvalidDataException;
	
	public ReqRelationOutputBean addParent(Long child, Long childProject, Long parentReq, Long parentProject) throws InvalidDataException;

	public void removeParent(Long child) throws InvalidDataException;

	public ReqRelationOutputBean getParent(Long child) throws InvalidDataException;

	public Collection<ReqRelationOutputBean> getChildren(Long parent) throws InvalidDataException;

	/**
	 * Returns a primitive int per project, alongside getUniqueChildRequirements, which returns the
	 * matching Set.
	 */
	public int getUniqueChildRequirementsCount(Long projectId) throws InvalidDataException;
	
	public int getChildrenCount(Long parentId) throws InvalidDataException;
	
	public Collection<ReqRelationOutputBean> getRootRequirements(Long projectId, List<TreeFilterItem> filters) throws InvalidDataException;
	
	public boolean areChildrenPassedFilters(Long parent, List<TreeFilterItem> filters) throws InvalidDataException;
	
	public Collection<ReqRelationOutputBean> getChildrenFiltered(Long projectId, Long parent, List<TreeFilterItem> filters) throws InvalidDataException;
	
	public void addToDefaultParent(Long child, Long projectId) throws InvalidDataException;
	
	public ReqRelationOutputBean getRequirementRelation(Long parentReq, Long childReq);
	
	/**
	 * Takes a Project object, where the other methods take a project id.
	 */
	public boolean removeAllDefaultChildren(Project project) throws InvalidDataException;

	public Set<ReqRelationOutputBean> getUniqueChildRequirements(Long projectId) throws InvalidDataException;

	/**
	 * Unlike the other relation methods it returns an Issue rather than a ReqRelationOutputBean.
	 */
	public Issue reorderRequirements(Long sourceId, Long targetId, boolean isSibling) throws InvalidDataException;

	public boolean changeProject(Long requirementId, Long projectId) throws InvalidDataException;

}
