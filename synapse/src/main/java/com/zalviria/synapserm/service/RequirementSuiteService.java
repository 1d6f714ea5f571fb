/*
 * Declares the suite tree: suites nest under parent suites and hold members that are either
 * sub-suites or requirements, and each member is added together with its project id. Members and
 * hierarchies come back as ReqSuiteMemberOutputBean or hierarchy beans, and member listing accepts
 * TreeFilterItem filters. It extends IssuePickerService, and every method except getSuiteByName
 * declares InvalidDataException.
 */
package com.zalviria.synapserm.service;

import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.issue.picker.IssuePickerService;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapserm.bean.ReqHierarchyOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteHierarchyOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteMemberOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteOutputBean;
import com.zalviria.synapserm.enums.ReqSuiteStateEnum;

import java.util.Collection;
import java.util.List;

public interface RequirementSuiteService extends IssuePickerService {

	/**
	 * Suite ids here are Integer, but project ids are Long. Callers
	 * convert as needed.
	 */
	public ReqSuiteOutputBean addSuite(Integer parentSuiteId, String suiteName, Long projectId,boolean active,Long createdUserId) throws InvalidDataException;

	public boolean deleteSuite(Integer reqSuiteId, Long projectId) throws InvalidDataException;

	/**
	 * Mixes id types: the parent is an Integer suite id and the member a Long id.
	 */
	public boolean deleteRelation(Integer parentId, Long memberId) throws InvalidDataException;

	/**
	 * Takes the member suite as a Long, although the suite ids in addSuite and getSuite are
	 * Integer.
	 */
	public ReqSuiteMemberOutputBean addSuiteMember(Integer suiteId, Long memberSuiteId, Long memberProject) throws InvalidDataException;

	public ReqSuiteMemberOutputBean addRequirementMember(Integer suiteId, Long memberRequirementId, Long memberProject) throws InvalidDataException;

	public ReqSuiteMemberOutputBean editSubTestSuite(Integer reqSuiteId, String reqSuiteName, ReqSuiteStateEnum reqSuiteState) throws InvalidDataException;

	public ReqHierarchyOutputBean getChildrenHierarchy(Long parentId) throws InvalidDataException;

	/**
	 * Returns a boxed Integer per suite, while getUniqueChildRequirementsCount returns a primitive
	 * int per project.
	 */
	public Integer getChildrenRequirementsCount(Integer suiteId) throws InvalidDataException;

	public ReqSuiteHierarchyOutputBean getReqSuiteHierarchy(Integer parentSuiteId) throws InvalidDataException;

	public Collection<ReqSuiteOutputBean> getRootSuites(Long projectId) throws InvalidDataException;

	/**
	 * Uses the same TreeFilterItem filter type that RequirementService takes for its tree queries.
	 */
	public Collection<ReqSuiteMemberOutputBean> getSuiteMembers(Integer suiteId, List<TreeFilterItem> filters) throws InvalidDataException;

	public ReqSuiteOutputBean getSuiteByName(Integer parentId, String name);
	
	public ReqSuiteOutputBean getSuite(Integer suiteId)throws InvalidDataException;
	
	public Collection<ReqSuiteMemberOutputBean> getIssueTypeMembers(Long projectId) throws InvalidDataException;

	/**
	 * Overload that takes projectId. The getParent below takes only the member id.
	 */
	public ReqSuiteMemberOutputBean getParent(Long memberId, Long projectId) throws InvalidDataException;

	public ReqSuiteMemberOutputBean getParent(Long memberId) throws InvalidDataException;

	/**
	 * Declared without public, which changes nothing because interface methods are public.
	 */
	int getUniqueChildRequirementsCount(Long projectId) throws InvalidDataException;

	/**
	 * Returns the moved member as a ReqSuiteMemberOutputBean, whereas RequirementService's
	 * reorderRequirements returns an Issue.
	 */
	public ReqSuiteMemberOutputBean reorderRequirements(Long srcId, Long destId, boolean isSibling) throws InvalidDataException;

}
