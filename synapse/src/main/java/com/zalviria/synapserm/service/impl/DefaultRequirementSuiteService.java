/*
 * Manages requirement suites in Jira, where suites form a tree per project under a hidden suite
 * named "default-" plus the project id, and each suite member is either a sub-suite or an issue.
 * Suite rows and membership links are stored through RequirementSuiteManager, while parent/child
 * links between issue requirements are kept separately by RequirementManager. Issues are resolved
 * through IssueManager. Hierarchy building, filtering, counting and deletion walk both trees
 * recursively. Only the injected managers are shared, and the class holds no mutable state of its
 * own.
 */
package com.zalviria.synapserm.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapserm.bean.ReqHierarchyOutputBean;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteHierarchyOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteInputBean;
import com.zalviria.synapserm.bean.ReqSuiteMemberOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteOutputBean;
import com.zalviria.synapserm.constant.PluginConstant;
import com.zalviria.synapserm.enums.ReqSuiteStateEnum;
import com.zalviria.synapserm.enums.RequirementMemberType;
import com.zalviria.synapserm.manager.RequirementManager;
import com.zalviria.synapserm.manager.RequirementSuiteManager;
import com.zalviria.synapserm.service.RequirementSuiteService;
import com.zalviria.synapserm.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultRequirementSuiteService
implements RequirementSuiteService
{
	private final ProjectManager projectManager;
	private final IssueManager issueManager;
	private final RequirementSuiteManager requirementSuiteManager;
	private final RequirementManager requirementManager;
	private final I18nHelper i18nHelper;

	public DefaultRequirementSuiteService(ProjectManager projectManager, RequirementSuiteManager requirementSuiteManager, RequirementManager requirementManager, IssueManager issueManager, I18nHelper i18nHelper) 
			throws InvalidDataException
	{
		this.projectManager = projectManager;
		this.requirementSuiteManager = requirementSuiteManager;
		this.issueManager = issueManager;
		this.requirementManager = requirementManager;
		this.i18nHelper = i18nHelper;
	}

	/**
	 * Creates a suite and links it as a member of its parent. Returns null when the project id is
	 * unknown. Throws when the name is blank or when a sibling suite already has the name.
	 */
	@Override
	public ReqSuiteOutputBean addSuite(Integer parentSuiteId, String name, Long projectId, boolean active,
			Long createdUserId) throws InvalidDataException 
	{
		ReqSuiteInputBean reqSuiteInputBean;
		Project project = projectManager.getProjectObj(projectId);

		if(project != null)
		{
			if(StringUtils.isBlank(name))
			{
				throw new InvalidDataException(i18nHelper.getText("synapserm.web.panel.req.suite.name.empty"));
			}

			// A parent id of 0 means top level, so the suite is placed under the project's default
			// suite. That suite is created on first use with the caller's active flag and user id.
			if(parentSuiteId == 0)
			{
				ReqSuiteOutputBean defaultSuite = requirementSuiteManager.getSuiteByName("default-" + projectId, projectId);

				if(defaultSuite == null)
				{
					ReqSuiteInputBean defaultReqSuiteInputBean = new ReqSuiteInputBean();
					defaultReqSuiteInputBean.setName("default-" + project.getId());
					defaultReqSuiteInputBean.setProjectId(projectId);
					defaultReqSuiteInputBean.setActive(active);
					defaultReqSuiteInputBean.setCreatedUserId(createdUserId);
					defaultReqSuiteInputBean.setUpdatedUserId(createdUserId);

					defaultSuite = requirementSuiteManager.addSuite(defaultReqSuiteInputBean);
				}

				parentSuiteId = defaultSuite.getId();
			}

			// The duplicate check covers only the direct sub-suites of the chosen parent and
			// ignores case, so "Login" clashes with "login" under the same parent but not under
			// another one.
			ReqSuiteOutputBean sameNameSuite = getSuiteByName(parentSuiteId, name);

			if(sameNameSuite != null)
			{
				throw new InvalidDataException("Suite name already exists");
			}

			reqSuiteInputBean = new ReqSuiteInputBean();
			reqSuiteInputBean.setName(name);
			reqSuiteInputBean.setProjectId(projectId);
			reqSuiteInputBean.setActive(active);
			reqSuiteInputBean.setCreatedUserId(createdUserId);
			reqSuiteInputBean.setUpdatedUserId(createdUserId);

			ReqSuiteOutputBean createdBean = requirementSuiteManager.addSuite(reqSuiteInputBean);
			// The suite joins the tree only through this membership link; without it, neither
			// getRootSuites nor getSuiteByName would find it.
			requirementSuiteManager.addSuiteMember(parentSuiteId, (long) createdBean.getId().intValue(), projectId);

			return createdBean;
		}

		return null;
	}

	@Override
	public ReqSuiteOutputBean getSuite(Integer suiteId) throws InvalidDataException {
		return requirementSuiteManager.getSuite(suiteId);
	}

	/**
	 * With null filters, the manager's collection is returned as is and may be null. Otherwise a
	 * new list is built. Suite members are always kept. An issue member is kept if its issue
	 * passes the filters or any descendant requirement does. Issue members whose issue cannot be
	 * loaded are dropped.
	 */
	@Override
	public Collection<ReqSuiteMemberOutputBean> getSuiteMembers(Integer suiteId, List<TreeFilterItem> filters) 
			throws InvalidDataException
	{
		if(filters == null)
			return requirementSuiteManager.getSuiteMembers(suiteId);

		Collection<ReqSuiteMemberOutputBean> members = requirementSuiteManager.getSuiteMembers(suiteId);
		Collection<ReqSuiteMemberOutputBean> filteredMembers = new ArrayList<ReqSuiteMemberOutputBean>();

		if(members != null && members.size() > 0)
		{
			for (ReqSuiteMemberOutputBean member : members)
			{
				if(member.getMemberType().equals(PluginConstant.REQ_SUITE_MEMBER_TYPE_ISSUE))
				{
					Issue memberIssue = issueManager.getIssueObject(member.getMember());

					if(memberIssue != null)
					{
						boolean passed = PluginUtil.isFilterPassed(memberIssue, filters);

						if(passed)
						{
							filteredMembers.add(member);
						}
						else
						{
							// Keeps a non-matching parent so that a matching descendant can still
							// be reached when the tree is expanded.
							if(areChildrenPassedFilters(memberIssue.getId(), filters))
							{
								filteredMembers.add(member);
							}
						}
					}
				}
				else
				{
					filteredMembers.add(member);
				}
			}
		}

		return filteredMembers;
	}

	/**
	 * Depth-first search over RequirementManager children that stops at the first descendant
	 * passing the filters. For example, if A has child B and B has child C, a passing C makes A's
	 * check return true through the recursion on B. A child whose issue cannot be loaded is
	 * skipped together with its subtree.
	 */
	private boolean areChildrenPassedFilters(Long requirementId, List<TreeFilterItem> filters) 
			throws InvalidDataException
	{
		Collection<ReqRelationOutputBean> children = requirementManager.getChildren(requirementId);

		if(children != null && children.size() > 0)
		{
			for (ReqRelationOutputBean child : children)
			{
				Issue childIssue = issueManager.getIssueObject(child.getChild());

				if(childIssue != null)
				{
					boolean isPassed = PluginUtil.isFilterPassed(childIssue, filters);

					if(isPassed)
						return true;
					else if(areChildrenPassedFilters(child.getChild(), filters))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Builds a node for the requirement and, recursively, one for each child. A node whose id is
	 * not positive, or which has no children, is returned without a children list. Reading the
	 * hierarchy can also write, because self links are deleted here.
	 */
	@Override
	public ReqHierarchyOutputBean getChildrenHierarchy(Long requirementId) throws InvalidDataException 
	{
		Collection<ReqRelationOutputBean> children = requirementManager.getChildren(requirementId);
		ReqHierarchyOutputBean thisRequirement = new ReqHierarchyOutputBean(requirementId);

		if(requirementId > 0 && children != null && children.size() > 0)
		{
			List<ReqHierarchyOutputBean> allChildren = new ArrayList<ReqHierarchyOutputBean>();

			for (ReqRelationOutputBean reqRelation : children)
			{
				// Avoid self reference
				if(requirementId.longValue() == reqRelation.getChild().longValue())
				{
					// A requirement listed as its own child would make the recursion call itself
					// forever, so the link is removed from storage and skipped.
					requirementManager.removeChild(requirementId, reqRelation.getChild());

					continue;
				}

				ReqHierarchyOutputBean child = getChildrenHierarchy(reqRelation.getChild());

				allChildren.add(child);
			}

			thisRequirement.setChildren(allChildren);
		}

		return thisRequirement;
	}

	/**
	 * Passes null filters to get the unfiltered members. Issue members expand into requirement
	 * trees through getChildrenHierarchy, and suite members recurse into their own suite
	 * hierarchy. A member type that maps to neither ISSUE nor SUITE is left out of both lists.
	 */
	@Override
	public ReqSuiteHierarchyOutputBean getReqSuiteHierarchy(Integer suiteId) throws InvalidDataException 
	{
		Collection<ReqSuiteMemberOutputBean> members = getSuiteMembers(suiteId, null);
		ReqSuiteHierarchyOutputBean reqSuiteHierarchyOutputBean = new ReqSuiteHierarchyOutputBean(suiteId);

		if(members != null && members.size() > 0)
		{
			List<ReqHierarchyOutputBean> reqMembers = new ArrayList<ReqHierarchyOutputBean>();
			List<ReqSuiteHierarchyOutputBean> suiteMembers = new ArrayList<ReqSuiteHierarchyOutputBean>();

			for (ReqSuiteMemberOutputBean member : members) 
			{
				if(RequirementMemberType.getRequirementMemberType(member.getMemberType()).equals(RequirementMemberType.ISSUE))
				{
					ReqHierarchyOutputBean childHierachy = getChildrenHierarchy(member.getMember());
					reqMembers.add(childHierachy);
				}
				else if(RequirementMemberType.getRequirementMemberType(member.getMemberType()).equals(RequirementMemberType.SUITE))
				{
					ReqSuiteHierarchyOutputBean reqSuiteHierarchy = getReqSuiteHierarchy(member.getMember().intValue());
					suiteMembers.add(reqSuiteHierarchy);
				}
			}

			reqSuiteHierarchyOutputBean.setRequirementMembers(reqMembers);
			reqSuiteHierarchyOutputBean.setSuiteMembers(suiteMembers);
		}

		return reqSuiteHierarchyOutputBean;
	}

	/**
	 * Root suites are the sub-suite members of the project's default suite, and issue members of
	 * that suite are skipped. Returns null rather than an empty list when no default suite exists
	 * yet, which is the case until a top-level suite has been added.
	 */
	@Override
	public Collection<ReqSuiteOutputBean> getRootSuites(Long projectId) throws InvalidDataException 
	{
		ReqSuiteOutputBean defaultSuite = requirementSuiteManager.getSuiteByName("default-" + projectId, projectId);

		if(defaultSuite != null)
		{
			Collection<ReqSuiteOutputBean> rootSuites = new ArrayList<ReqSuiteOutputBean>();
			Collection<ReqSuiteMemberOutputBean> rootSuiteMembers = requirementSuiteManager.getSuiteMembers(defaultSuite.getId());

			if(rootSuiteMembers != null && rootSuiteMembers.size() > 0)
			{
				for (ReqSuiteMemberOutputBean rootSuite : rootSuiteMembers)
				{
					if(rootSuite.getMemberType().equals(PluginConstant.REQ_SUITE_MEMBER_TYPE_SUITE))
					{
						ReqSuiteOutputBean reqSuite = requirementSuiteManager.getSuite(rootSuite.getMember().intValue());

						if(reqSuite != null)
							rootSuites.add(reqSuite);
					}
				}
			}

			return rootSuites;
		}

		return null;
	}

	/**
	 * Deletes bottom-up. Sub-suites are deleted recursively, but their results are not checked.
	 * Issue members are unlinked through deleteRelation, which also reattaches each one to the
	 * root requirement. The suite row itself is deleted only if every issue unlink succeeded and
	 * the link from its parent suite was removed or never existed. Members already removed stay
	 * removed even when this returns false.
	 */
	@Override
	public boolean deleteSuite(Integer suiteId, Long projectId) throws InvalidDataException 
	{
		Collection<ReqSuiteMemberOutputBean> members = requirementSuiteManager.getSuiteMembers(suiteId);

		if(members != null && members.size() != 0)
		{
			boolean allIssueMembersDeleted = true;

			for (ReqSuiteMemberOutputBean member : members)
			{
				if(member.getMemberType().equals(PluginConstant.REQ_SUITE_MEMBER_TYPE_SUITE))
					deleteSuite(member.getMember().intValue(), projectId);
				else
				{
					// Uses the member's owning suite id, which is the suite whose members were
					// listed here.
					if(!deleteRelation(member.getReqSuiteOutputBean().getId(), member.getMember()))
						allIssueMembersDeleted = false;
				}
			}

			boolean result = false;

			if(allIssueMembersDeleted)
			{
				ReqSuiteMemberOutputBean parentRelation = requirementSuiteManager.getParent(Long.valueOf(suiteId), projectId);

				// When there is no parent link, the short-circuit skips deleteRelation and goes
				// straight to deleting the suite.
				if(parentRelation == null || requirementSuiteManager.deleteRelation(parentRelation.getReqSuiteOutputBean().getId(), Long.valueOf(suiteId)))
					result = requirementSuiteManager.deleteSuite(suiteId);
			}

			return result;
		}
		else
		{
			// With no members, only the parent link has to be removed before the suite row is
			// deleted.
			ReqSuiteMemberOutputBean parentRelation = requirementSuiteManager.getParent(Long.valueOf(suiteId), projectId);
			boolean relationDeleted = true;

			if(parentRelation != null)
			{
				if(!requirementSuiteManager.deleteRelation(parentRelation.getReqSuiteOutputBean().getId(), Long.valueOf(suiteId)))
				{
					relationDeleted = false;
				}
			}

			boolean result = false;

			if(relationDeleted)
				result = requirementSuiteManager.deleteSuite(suiteId);

			return result;
		}
	}

	@Override
	public ReqSuiteMemberOutputBean addSuiteMember(Integer parentId, Long memberId, Long memberProject)
			throws InvalidDataException 
	{
		return requirementSuiteManager.addSuiteMember(parentId, memberId, memberProject);
	}

	/**
	 * Adds an issue to a suite. Returns null if memberId is null or if the issue or the suite
	 * cannot be loaded. The duplicate check looks up suite membership in the suite's own project,
	 * not in memberProject.
	 */
	@Override
	public ReqSuiteMemberOutputBean addRequirementMember(Integer parentId, Long memberId,
			Long memberProject) throws InvalidDataException 
	{
		if(memberId != null)
		{
			Issue requirement = issueManager.getIssueObject(memberId);

			if(requirement != null)
			{
				ReqSuiteOutputBean reqSuite = requirementSuiteManager.getSuite(parentId);  

				if(reqSuite != null)
				{
					ReqSuiteMemberOutputBean  parent = requirementSuiteManager.getParent(memberId, reqSuite.getProject());

					// A parent link with a positive member id means the issue already belongs to a
					// suite.
					if(parent != null && parent.getMember() > 0)
					{
						throw new InvalidDataException(i18nHelper.getText("synapserm.req.suite.error.member.duplicate", requirement.getKey()));
					}
					else
					{
						ReqRelationOutputBean parentReqRelation = requirementManager.getParent(memberId);

						if(parentReqRelation != null)
						{
							// A non-zero requirement parent makes the issue a child requirement,
							// which cannot sit directly in a suite. A parent of 0 is the root
							// link, so it is removed and the suite takes over as the issue's
							// placement.
							if(parentReqRelation.getParent() != 0)
							{
								throw new InvalidDataException(i18nHelper.getText("synapserm.req.suite.error.member.not.root", requirement.getKey()));
							}
							else
							{
								requirementManager.removeChild(parentReqRelation.getParent(), memberId);
							}
						}

						return requirementSuiteManager.addRequirementMember(parentId, memberId, memberProject);
					}
				}
			}
		}

		return null;
	}

	@Override
	public Collection<ReqSuiteMemberOutputBean> getIssueTypeMembers(Long projectId)
			throws InvalidDataException 
	{
		return requirementSuiteManager.getIssueTypeMembers(projectId);
	}

	@Override
	public ReqSuiteMemberOutputBean getParent(Long memberId, Long projectId) throws InvalidDataException
	{
		return requirementSuiteManager.getParent(memberId, projectId);
	}

	@Override
	public ReqSuiteMemberOutputBean getParent(Long memberId) throws InvalidDataException
	{
		return requirementSuiteManager.getParent(memberId);
	}

	/**
	 * Unlinks a member from a suite. When the unlink succeeds and memberId loads as an issue, the
	 * issue is re-added under ROOT_REQUIREMENT_ID in its own project, so it stays in the
	 * requirement tree after leaving the suite.
	 */
	@Override
	public boolean deleteRelation(Integer parentId, Long memberId)
			throws InvalidDataException 
	{
		boolean isDeleted = requirementSuiteManager.deleteRelation(parentId, memberId);

		if(isDeleted)
		{
			Issue childIssue = issueManager.getIssueObject(memberId);

			if(childIssue != null)
			{
				requirementManager.addParent(memberId, childIssue.getProjectId(), PluginConstant.ROOT_REQUIREMENT_ID, childIssue.getProjectId());
			}
		}

		return isDeleted;
	}

	/**
	 * Linear scan of the parent's direct sub-suites that ignores case and returns the first match.
	 * Returns null when the parent has no members or no match; deeper suites are not searched.
	 */
	@Override
	public ReqSuiteOutputBean getSuiteByName(Integer parentId, String name) 
	{
		Collection<ReqSuiteMemberOutputBean> members = requirementSuiteManager.getSuiteMembers(parentId);

		if(members != null && members.size() > 0)
		{
			for (ReqSuiteMemberOutputBean member : members)
			{
				if(member.getMemberType().equals(PluginConstant.REQ_SUITE_MEMBER_TYPE_SUITE))
				{
					ReqSuiteOutputBean mem = requirementSuiteManager.getSuite(member.getMember().intValue());
					if(mem != null)
					{
						if(mem.getSuiteName().equalsIgnoreCase(name))
						{
							return mem;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Builds the full suite hierarchy and then counts every requirement reachable from it, nested
	 * suites included.
	 */
	@Override
	public Integer getChildrenRequirementsCount(Integer suiteId)
			throws InvalidDataException 
	{
		ReqSuiteHierarchyOutputBean hierarchy = getReqSuiteHierarchy(suiteId);
		return getRequirementCount(hierarchy);
	}

	/**
	 * Each issue member counts as 1 plus all of its descendants. The descendants are counted by
	 * querying RequirementManager again rather than by reading the hierarchy's children. Example:
	 * a suite holding issue A (children B and C, where B has child D) and a sub-suite holding
	 * issue E gives 1+3 for A plus 1 for E, so 5. A requirement reached along two paths is counted
	 * twice.
	 */
	private int getRequirementCount(ReqSuiteHierarchyOutputBean hierarchy) 
	{
		int count = 0;

		if(hierarchy != null)
		{
			Collection<ReqHierarchyOutputBean> reqMembers = hierarchy.getRequirementMembers();

			if(reqMembers != null && reqMembers.size() > 0)
			{
				for(ReqHierarchyOutputBean req : reqMembers)
				{
					count ++;
					count += getChildrenCount(req.getRequirementId());
				}
			}

			Collection<ReqSuiteHierarchyOutputBean> children = hierarchy.getSuiteMembers();

			if(children != null && children.size() > 0)
			{
				for(ReqSuiteHierarchyOutputBean childHierarchy : children)
				{
					count += getRequirementCount(childHierarchy);
				}
			}
		}

		return count;
	}

	/**
	 * Counts all descendants of a requirement, not the requirement itself. A leaf gives 0, and a
	 * node with two leaf children gives 2.
	 */
	private int getChildrenCount(Long requirementId) 
	{
		int count = 0;

		List<ReqRelationOutputBean> children = requirementManager.getChildren(requirementId);

		if(children != null && children.size() > 0)
		{
			for(ReqRelationOutputBean child : children)
			{
				count ++;
				count += getChildrenCount(child.getChild());
			}
		}

		return count;
	}

	@Override
	public int getUniqueChildRequirementsCount(Long projectId)
			throws InvalidDataException 
	{
		return requirementSuiteManager.getUniqueChildRequirementsCount(projectId);
	}

	/**
	 * Renames a suite and sets its state, rejecting a name that a sibling under the same parent
	 * already uses, ignoring case. An unknown suite id changes nothing. A suite with no parent
	 * link skips the name check. Returns null in every case.
	 */
	@Override
	public ReqSuiteMemberOutputBean editSubTestSuite(Integer reqSuiteId, String name,
			ReqSuiteStateEnum state) throws InvalidDataException {
		ReqSuiteOutputBean reqSuite = requirementSuiteManager.getSuite(reqSuiteId);

		if(reqSuite != null)
		{
			ReqSuiteMemberOutputBean parentMember = requirementSuiteManager.getParent(Long.valueOf(reqSuiteId), reqSuite.getProject());

			if(parentMember != null)
			{
				Collection<ReqSuiteMemberOutputBean> members = requirementSuiteManager.getSuiteMembers(parentMember.getReqSuiteOutputBean().getId());

				if(members != null)
				{
					for(ReqSuiteMemberOutputBean member : members)
					{
						// Only suite-type members are loaded; issue members map to null and fall
						// through the check below.
						ReqSuiteOutputBean subSuite = member.getMemberType().equals(PluginConstant.REQ_SUITE_MEMBER_TYPE_SUITE) ? requirementSuiteManager.getSuite(member.getMember().intValue()) : null;

						if(subSuite != null)
						{
							// The suite being edited is skipped, so saving it under its current
							// name, or only changing its case, is allowed.
							if(subSuite.getId().equals(reqSuite.getId()))
								continue;
							else
							{
								if(subSuite.getSuiteName().equalsIgnoreCase(name))
								{
									throw new InvalidDataException(i18nHelper.getText("synapserm.req.suite.create.error.duplicate", name));
								}
							}
						}
					}
				}
			}

			requirementSuiteManager.editSubTestSuite(reqSuiteId, name, state);
		}

		return null;
	}

	/**
	 * Returns a new empty list whatever the id and type.
	 */
	@Override
	public List<Long> getExclusionIssueList(Long id, String type) 
	{
		return new ArrayList<Long>();
	}

	/**
	 * Looks up the membership rows for the source and target ids and passes the row ids, not the
	 * issue ids, to RequirementManager. A missing target is passed on as null, and a missing
	 * source leaves everything unchanged. Returns null in every case.
	 */
	@Override
	public ReqSuiteMemberOutputBean reorderRequirements(Long sourceId, Long targetId, boolean isSibling) throws InvalidDataException 
	{
		ReqSuiteMemberOutputBean srcMember = requirementSuiteManager.getMemberRepresentation(sourceId);
		ReqSuiteMemberOutputBean tgtMember = requirementSuiteManager.getMemberRepresentation(targetId);
		
		if(srcMember != null)
		{
			if(tgtMember != null)
				requirementManager.reorderMembers(srcMember.getId(), tgtMember.getId());
			else
				requirementManager.reorderMembers(srcMember.getId(), null);
		}
		
		return null;
	}
}
