/*
 * Declares operations on requirement suites: creating, editing, finding and deleting suites, and
 * managing their members. Members are added under an Integer parent suite id together with the
 * member's own id and project. They are read back as output beans by suite, by issue, or through
 * the parent lookups.
 */
package com.zalviria.synapserm.manager;

import com.zalviria.synapserm.bean.ReqSuiteInputBean;
import com.zalviria.synapserm.bean.ReqSuiteMemberOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteOutputBean;
import com.zalviria.synapserm.enums.ReqSuiteStateEnum;

import java.util.Collection;

public interface RequirementSuiteManager {
	public ReqSuiteOutputBean addSuite(ReqSuiteInputBean reqSuiteBean);

	/**
	 * Removes one member, identified by its Long id, from the given parent suite and reports the
	 * outcome as a boolean.
	 */
	public boolean deleteRelation(Integer parentId, Long memberId);

	public ReqSuiteMemberOutputBean addRequirementMember(Integer parentId,
			Long memberId, Long memberProject);

	public boolean deleteSuite(Integer id);

	public ReqSuiteOutputBean editSubTestSuite(Integer id, String title,
			ReqSuiteStateEnum state);

	/**
	 * Moves the member with the given id to the given position within its suite.
	 */
	public boolean reorderMembers(Integer id, Integer position);

	/**
	 * Has the same parameters as addRequirementMember, so only the method chosen decides which
	 * kind of member is added.
	 */
	public ReqSuiteMemberOutputBean addSuiteMember(Integer parentId,
			Long memberId, Long memberProject);

	public ReqSuiteOutputBean getSuite(Integer suiteId);

	public Collection<ReqSuiteMemberOutputBean> getSuiteMembers(Integer id);

	public ReqSuiteMemberOutputBean getSuiteMember(Integer id, Long issueId);

	/**
	 * The two-argument overload looks up the parent within the project given by the second id. The
	 * single-argument overload takes only the issue id.
	 */
	public ReqSuiteMemberOutputBean getParent(Long memberId, Long projectId);
	
	public ReqSuiteMemberOutputBean getParent(Long issueId);
	
	public ReqSuiteOutputBean getSuiteByName(String title, Long projectId);

	public Collection<ReqSuiteMemberOutputBean> getIssueTypeMembers(
			Long projectId);

	public int getUniqueChildRequirementsCount(Long memberId);

	public Collection<ReqSuiteMemberOutputBean> getUniqueChildRequirements(
			Long memberId);
	
	public ReqSuiteMemberOutputBean getMemberRepresentation(Long issueId);
}
