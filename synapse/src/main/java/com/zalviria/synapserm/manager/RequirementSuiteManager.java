package com.zalviria.synapserm.manager;

import com.zalviria.synapserm.bean.ReqSuiteInputBean;
import com.zalviria.synapserm.bean.ReqSuiteMemberOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteOutputBean;
import com.zalviria.synapserm.enums.ReqSuiteStateEnum;

import java.util.Collection;

/**
 * Suites grouping requirements, with members arranged under parent ids and an ordering position.
 */
public interface RequirementSuiteManager {
	public ReqSuiteOutputBean addSuite(ReqSuiteInputBean reqSuiteBean);

	public boolean deleteRelation(Integer testSuitId, Long relateId);

	public ReqSuiteMemberOutputBean addRequirementMember(Integer testSuiteId,
			Long parentId, Long requiredId);

	public boolean deleteSuite(Integer id);

	/**
	 * Changes the title and the ReqSuiteStateEnum state in one call.
	 */
	public ReqSuiteOutputBean editSubTestSuite(Integer id, String title,
			ReqSuiteStateEnum dynamic);

	public boolean reorderMembers(Integer id, Integer position);

	public ReqSuiteMemberOutputBean addSuiteMember(Integer testSuiteId,
			Long parentId, Long testSuiteMemeberId);

	public ReqSuiteOutputBean getSuite(Integer reqId);

	public Collection<ReqSuiteMemberOutputBean> getSuiteMembers(Integer id);

	public ReqSuiteMemberOutputBean getSuiteMember(Integer id, Long issueId);

	/**
	 * The two-argument overload looks up the parent within the context given by the first id. The
	 * single-argument overload takes only the issue id.
	 */
	public ReqSuiteMemberOutputBean getParent(Long id, Long issueId);
	
	public ReqSuiteMemberOutputBean getParent(Long issueId);
	
	public ReqSuiteOutputBean getSuiteByName(String title, Long projectId);

	public Collection<ReqSuiteMemberOutputBean> getIssueTypeMembers(
			Long testSuiteId);

	/**
	 * Counts and lists descendants of a suite member rather than of a requirement issue.
	 */
	public int getUniqueChildRequirementsCount(Long memberId);

	public Collection<ReqSuiteMemberOutputBean> getUniqueChildRequirements(
			Long memberId);
	
	public ReqSuiteMemberOutputBean getMemberRepresentation(Long issueId);
}
