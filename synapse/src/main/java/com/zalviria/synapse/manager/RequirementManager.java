/*
 * Declares the requirement hierarchy: parent and child links between requirement ids, lookups and
 * counts of those links, recursion checks before linking, reordering of link records, and lookups
 * of test cases and test plans per requirement.
 */
package com.zalviria.synapse.manager;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.RequirementLinkOutputBean;
import com.zalviria.synapse.bean.TestPlanRequirementsBean;
import com.zalviria.synapse.core.exception.InvalidDataException;

import java.util.List;
import java.util.Set;

public interface RequirementManager
{
	/**
	 * Links can be made from either end: addChild takes the parent first, and addParent takes the
	 * child first.
	 */
	public void addChild(Long parent, Long child);
	public void removeChild(Long parent, Long child);
	public void removeChildren(Long parent);
	public void addParent(Long child, Long parent);
	public void removeParent(Long child);
	/**
	 * getParent and getParentId have the same signature, and each returns a Long for a child id.
	 */
	public Long getParent(Long child);
	public Long getParentId(Long child);
	public List<Long> getChildren(Long parentId);
	public List<Long> getChildrenIds(Long parentId);
	public int getChildrenCount(Long parentId);
	public List<Long> getTestCases(Long requirement);
	public List<Long> getTestCaseIds(Long requirement);
	public int getTestCasesCount(Long requirement);
	/**
	 * Both checks take the requirement being linked first and the new link end second.
	 */
	public boolean hasRecursiveReferenceInChild(Long rootId, Long nodeId);
	public boolean hasRecursiveReferenceInParent(Long rootId, Long nodeId);
	public boolean hasParent(Long src);
	/**
	 * Looks up the link record between a source requirement id and a destination requirement id.
	 */
	public RequirementLinkOutputBean getRequirementLinkEntity(Long src, Long dest);
	/**
	 * The source and reference link ids are Integers, and the method may throw InvalidDataException.
	 */
	public boolean reorderMembers(Integer sourceId, Integer refId) throws InvalidDataException;
	public Set<Long> getTestPlans(Long requirement);
	public Integer getTestPlanCount(Long requirement);
	public Set<RequirementLinkOutputBean> getUniqueChildRequirements();
	/**
	 * Unlike the method of the same name in ReqTestCaseLinkManager, this one may throw
	 * InvalidDataException.
	 */
	public TestPlanRequirementsBean getTestPlanRequirementDetails(Issue testPlan, int startRecord, int itemCount) throws InvalidDataException;
}
