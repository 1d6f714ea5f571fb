/*
 * Stores requirement suites and their membership rows through Active Objects and turns each entity
 * it finds or creates into an output bean for callers. A suite's SEQUENCE is drawn from
 * SequenceManager within its PROJECT. A member's SEQUENCE is drawn within its parent's
 * REQ_SUITE_ID, and reorderMembers later passes that same scope back to SequenceManager. Lookups
 * build raw where clauses from the shared column-name constants. When nothing matches, the lookups
 * return null rather than an empty bean or list. Deletes go one entity at a time.
 */
package com.zalviria.synapserm.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapserm.ao.ReqSuite;
import com.zalviria.synapserm.ao.ReqSuiteMember;
import com.zalviria.synapserm.bean.ReqSuiteInputBean;
import com.zalviria.synapserm.bean.ReqSuiteMemberOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteOutputBean;
import com.zalviria.synapserm.constant.PluginConstant;
import com.zalviria.synapserm.enums.ReqSuiteStateEnum;
import com.zalviria.synapserm.manager.RequirementSuiteManager;
import com.zalviria.synapserm.manager.SequenceManager;
import com.zalviria.synapserm.util.PluginUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.log4j.Logger;

/**
 * Each public method wraps a single create, get, find, count or delete call, so the class itself
 * keeps no state between calls beyond its two collaborators.
 */
public class DefaultRequirementSuiteManager implements RequirementSuiteManager {

	private static final Logger log = Logger.getLogger(DefaultRequirementSuiteManager.class);

	/**
	 * Column names used in the raw where clauses below. They must match the entity's database
	 * column names.
	 */
	private static String REQ_SUITE_ID = "REQ_SUITE_ID",
						  MEMBER = "MEMBER",
						  MEMBER_TYPE = "MEMBER_TYPE",
						  MEMBER_PROJECT = "MEMBER_PROJECT",
						  SUITE_NAME = "SUITE_NAME",
						  PROJECT = "PROJECT";

	private final ActiveObjects activeObjects;

	/**
	 * Supplies and reorders SEQUENCE values. The DBParam passed with each call sets the scope:
	 * PROJECT for suites and REQ_SUITE_ID for members.
	 */
	private final SequenceManager sequenceManager;

	public DefaultRequirementSuiteManager(ActiveObjects activeObjects, SequenceManager sequenceManager) {
		this.activeObjects = activeObjects;
		this.sequenceManager = sequenceManager;
	}

	@Override
	public ReqSuiteOutputBean addSuite(ReqSuiteInputBean inputBean) {
		// The created and updated timestamps come from two separate clock reads, so they can
		// differ by a millisecond. SEQUENCE is the next value among suites that share the input's
		// project. SEQ_BALANCER always starts at the SequenceManager default.
		ReqSuite requirementSuite = activeObjects.create(ReqSuite.class,
				new DBParam(SUITE_NAME, inputBean.getName()),
				new DBParam(PROJECT, inputBean.getProjectId()),
				new DBParam("ACTIVE", inputBean.isActive()),
				new DBParam("CREATED_DATE", new Timestamp(System.currentTimeMillis())),
				new DBParam("CREATED_BY", inputBean.getCreatedUserId()),
				new DBParam("UPDATED_DATE",  new Timestamp(System.currentTimeMillis())),
				new DBParam("UPDATED_BY", inputBean.getUpdatedUserId()),
				new DBParam("SEQUENCE", this.sequenceManager.getNextSequence(ReqSuite.class, new DBParam(PROJECT, inputBean.getProjectId()))),
				new DBParam("SEQ_BALANCER", SequenceManager.DEFAULT_SEQ_BALANCER));

		if (requirementSuite != null) {
			return new ReqSuiteOutputBean(requirementSuite);
		}
		return null;
	}

	@Override
	public ReqSuiteOutputBean getSuite(Integer suiteId) {
		// An ID with no row gives null rather than an exception.
		ReqSuite requirementSuite = activeObjects.get(ReqSuite.class, suiteId);
		if (requirementSuite != null) {
			return new ReqSuiteOutputBean(requirementSuite);
		}
		return null;
	}

	@Override
	public Collection<ReqSuiteMemberOutputBean> getSuiteMembers(Integer suiteId) {
		// The suite is looked up before its members, so an unknown suite and a suite with no
		// members both return null, never an empty list. Members come back in ascending SEQUENCE
		// order, which is the order reorderMembers maintains.
		ReqSuiteOutputBean suiteOutputBean = getSuite(suiteId);
		if (suiteOutputBean != null) {
			ReqSuiteMember[] members = activeObjects.find(ReqSuiteMember.class,
					Query.select().where(REQ_SUITE_ID + " = ?", suiteId).order("SEQUENCE ASC"));
			if (members != null && members.length > 0) {
				List<ReqSuiteMemberOutputBean> membersList = new ArrayList<>();
				ReqSuiteMemberOutputBean reqSuiteMemberOutputBean;
				for (ReqSuiteMember reqSuiteMember : members) {
					reqSuiteMemberOutputBean = new ReqSuiteMemberOutputBean(reqSuiteMember);
					membersList.add(reqSuiteMemberOutputBean);
				}
				return membersList;
			}
		}
		return null;
	}

	/**
	 * Rows created here are marked with the suite member type, so the issue-only queries further
	 * down skip them.
	 */
	@Override
	public ReqSuiteMemberOutputBean addSuiteMember(Integer parentId, Long memberId, Long memberProject) {
		// The sequence is allocated per parent suite, so each suite numbers its own children
		// independently of other suites.
		ReqSuiteMember reqSuiteMember = activeObjects.create(ReqSuiteMember.class,
				new DBParam(REQ_SUITE_ID, parentId),
				new DBParam(MEMBER, memberId),
				new DBParam(MEMBER_TYPE, PluginConstant.REQ_SUITE_MEMBER_TYPE_SUITE),
				new DBParam(MEMBER_PROJECT, memberProject),
				new DBParam("SEQUENCE", this.sequenceManager.getNextSequence(ReqSuiteMember.class, new DBParam(REQ_SUITE_ID, parentId))),
				new DBParam("SEQ_BALANCER", SequenceManager.DEFAULT_SEQ_BALANCER));

		if (reqSuiteMember != null) {
			return new ReqSuiteMemberOutputBean(reqSuiteMember);
		}
		return null;
	}

	@Override
	public ReqSuiteMemberOutputBean addRequirementMember(Integer parentId, Long memberId, Long memberProject) {
		// Matches addSuiteMember except that it uses the issue member type. Nothing here checks
		// for an existing row, so adding the same issue to a suite twice creates two rows with
		// different sequences. deleteRelation later removes both of them together.
		ReqSuiteMember reqSuiteMember = activeObjects.create(ReqSuiteMember.class,
				new DBParam(REQ_SUITE_ID, parentId),
				new DBParam(MEMBER, memberId),
				new DBParam(MEMBER_TYPE, PluginConstant.REQ_SUITE_MEMBER_TYPE_ISSUE),
				new DBParam(MEMBER_PROJECT, memberProject),
				new DBParam("SEQUENCE", this.sequenceManager.getNextSequence(ReqSuiteMember.class, new DBParam(REQ_SUITE_ID, parentId))),
				new DBParam("SEQ_BALANCER", SequenceManager.DEFAULT_SEQ_BALANCER));

		if (reqSuiteMember != null) {
			return new ReqSuiteMemberOutputBean(reqSuiteMember);
		}
		return null;
	}

	@Override
	public ReqSuiteOutputBean getSuiteByName(String name, Long projectId) {
		// name must not be null, because name.toUpperCase() would throw a NullPointerException.
		String quotedString = SUITE_NAME;
        // PostgreSQL folds unquoted identifiers to lower case, so the upper-case column names must
        // be double-quoted there to match the table.
        if (PluginUtil.isPostgreSql()) {
        	quotedString = "\"" + SUITE_NAME + "\"";
        }

        String quotedProject = PROJECT;
        if (PluginUtil.isPostgreSql()) {
        	quotedProject = "\"" + PROJECT + "\"";
        }

		// The match is case-insensitive because both the column and the argument are upper-cased.
		// It is limited to one project. When several suites match, only the first row returned is
		// used, and no order is requested.
		ReqSuite[] requirementSuites = activeObjects.find(ReqSuite.class,
				Query.select()
					.where("UPPER(" + quotedString + ") = ? AND " + quotedProject +" = ?",
							name.toUpperCase(), projectId));
		if (requirementSuites != null && requirementSuites.length > 0) {
			return new ReqSuiteOutputBean(requirementSuites[0]);
		}
		return null;
	}

	@Override
	public boolean deleteSuite(Integer suiteId) {
		// Only the suite row is deleted here. This method issues no delete for member rows whose
		// REQ_SUITE_ID points at the suite.
		ReqSuite reqSuite = activeObjects.get(ReqSuite.class, suiteId);
		if (reqSuite != null) {
			log.debug("Deleting suite " + reqSuite.getSuiteName() + "(" + reqSuite.getID() + ")");
			activeObjects.delete(new RawEntity[]{reqSuite});
			return true;
		}
		return false;
	}

	@Override
	public ReqSuiteMemberOutputBean getSuiteMember(Integer parentId, Long memberId) {
		// If a member is linked to the same parent more than once, the row with the lowest
		// SEQUENCE is the one returned.
		ReqSuiteMember[] relations = activeObjects.find(ReqSuiteMember.class,
				Query.select().where(REQ_SUITE_ID + " = ? AND " + MEMBER + " = ? ", parentId, memberId).order("SEQUENCE ASC"));
		if (relations != null && relations.length > 0) {
			return new ReqSuiteMemberOutputBean(relations[0]);
		}
		return null;
	}

	@Override
	public ReqSuiteMemberOutputBean getParent(Long memberId, Long projectId) {
		// The join lets the filter use the owning suite's PROJECT. Ordering by the member row ID
		// makes the earliest-created membership of this member the one that is returned.
		Query query = Query.select()
				.alias(ReqSuiteMember.class, "RSM")
				.alias(ReqSuite.class, "RS")
				.join(ReqSuite.class, "RS.ID = REQ_SUITE_ID")
				.where(PROJECT + " = ? AND " + MEMBER + " = ?", projectId, memberId)
				.order("RSM.ID ASC");
		ReqSuiteMember[] parents = activeObjects.find(ReqSuiteMember.class, query);
		if (parents != null && parents.length > 0) {
			// The loop only returns the first element. The array is already known to be non-empty.
			for (ReqSuiteMember parent : parents) {
				return new ReqSuiteMemberOutputBean(parent);
			}
		}
		return null;
	}

	@Override
	public ReqSuiteMemberOutputBean getParent(Long memberId) {
		// Unlike the overload above, this searches every project and returns the oldest membership
		// row for the member ID.
		Query query = Query.select()
				.where(MEMBER + " = ?", memberId)
				.order("ID ASC");
		// The loop below returns on its first pass, so only the row with the smallest ID is
		// converted.
		ReqSuiteMember[] parents = activeObjects.find(ReqSuiteMember.class, query);
		if (parents != null && parents.length > 0) {
			for (ReqSuiteMember parent : parents) {
				return new ReqSuiteMemberOutputBean(parent);
			}
		}
		return null;
	}

	@Override
	public boolean deleteRelation(Integer parentId, Long memberId) {
		// Removes every row linking this member to the parent, so duplicates are cleared as well.
		ReqSuiteMember[] relations = activeObjects.find(ReqSuiteMember.class, Query.select().where(REQ_SUITE_ID + " = ? AND " + MEMBER + " = ? ", parentId, memberId));
		// counter rises once after each delete, so a normal return always has the two counts
		// equal. With no matching rows, both stay 0 and the method returns true.
		int membersCount = 0, counter = 0;
		if (relations != null && relations.length > 0) {
			membersCount = relations.length;
			for (ReqSuiteMember relation : relations) {
				activeObjects.delete(new RawEntity[]{relation});
				counter++;
			}
		}

		if (membersCount == counter) {
			return true;
		}
		return false;
	}

	@Override
	public Collection<ReqSuiteMemberOutputBean> getIssueTypeMembers(Long projectId) {
		// The filter uses the member's own MEMBER_PROJECT, not its suite's project, so it can
		// include issues placed in suites of other projects. Results are sorted by MEMBER ID, and
		// an issue linked to several suites appears once for each link.
		ReqSuiteMember[] relations = activeObjects.find(ReqSuiteMember.class,
				Query.select().where(MEMBER_PROJECT + " = ? AND " + MEMBER_TYPE + " = ?", projectId, PluginConstant.REQ_SUITE_MEMBER_TYPE_ISSUE).order("MEMBER ASC"));
		if (relations != null && relations.length > 0) {
			List<ReqSuiteMemberOutputBean> issueMembers = new ArrayList<ReqSuiteMemberOutputBean>();
			for (ReqSuiteMember member : relations) {
				ReqSuiteMemberOutputBean issueMember = new ReqSuiteMemberOutputBean(member);
				issueMembers.add(issueMember);
			}

			return issueMembers;
		}
		return null;
	}

	@Override
	public int getUniqueChildRequirementsCount (Long projectId) {
		// Counts distinct membership rows of issue type where the issue's project equals the
		// suite's project. Members from other projects are not counted.
		Query query = Query.select("SM.ID")
						.alias(ReqSuite.class, "RS")
						.alias(ReqSuiteMember.class, "SM")
						.join(ReqSuite.class, "RS.ID = SM.REQ_SUITE_ID")
						.distinct()
						.where("RS.PROJECT = ? AND " + MEMBER_TYPE + " = ? AND " + MEMBER_PROJECT + " = ?", projectId, PluginConstant.REQ_SUITE_MEMBER_TYPE_ISSUE, projectId);

		// Uses the same query as getUniqueChildRequirements, so this count equals the size of that
		// collection. The one difference is that a count of 0 there becomes null.
		return this.activeObjects.count(ReqSuiteMember.class, query);
	}

	@Override
	public Collection<ReqSuiteMemberOutputBean> getUniqueChildRequirements (Long projectId) {
		// The unqualified MEMBER_TYPE and MEMBER_PROJECT columns exist only on the member table,
		// so they resolve to SM. The RS.PROJECT condition ties each row to the suite's project.
		Query query = Query.select("SM.ID")
				.alias(ReqSuite.class, "RS")
				.alias(ReqSuiteMember.class, "SM")
				.join(ReqSuite.class, "RS.ID = SM.REQ_SUITE_ID")
				.distinct()
				.where("RS.PROJECT = ? AND " + MEMBER_TYPE + " = ? AND " + MEMBER_PROJECT + " = ?", projectId, PluginConstant.REQ_SUITE_MEMBER_TYPE_ISSUE, projectId);
		ReqSuiteMember[] suiteMembers = this.activeObjects.find(ReqSuiteMember.class, query);
		if (suiteMembers != null && suiteMembers.length > 0) {
			Collection<ReqSuiteMemberOutputBean> members = new ArrayList<ReqSuiteMemberOutputBean>();
			ReqSuiteMemberOutputBean reqSuiteMemberOutputBean;
			for (ReqSuiteMember member : suiteMembers) {
				reqSuiteMemberOutputBean = new ReqSuiteMemberOutputBean(member);
				members.add(reqSuiteMemberOutputBean);
			}
			return members;
		}

		return null;
	}

	@Override
	public ReqSuiteOutputBean editSubTestSuite(Integer reqSuiteId, String name, ReqSuiteStateEnum state) {
		// Any state other than ENABLED, null included, saves the suite as inactive. The name is
		// written as given, and save() persists both changes together.
		ReqSuite reqSuite = activeObjects.get(ReqSuite.class, reqSuiteId);
		if (reqSuite != null) {

			reqSuite.setSuiteName(name);
			reqSuite.setActive(state == ReqSuiteStateEnum.ENABLED);
			reqSuite.save();
			return new ReqSuiteOutputBean(reqSuite);
		}
		return null;
	}

	@Override
	public boolean reorderMembers(Integer sourceId, Integer refId) {
		// The sequence scope is the source member's own parent suite, so refId is expected to be a
		// member of that same suite. A true result only means the source row exists. Nothing
		// returned by updateSequence is checked.
		ReqSuiteMember reqSuiteMember = activeObjects.get(ReqSuiteMember.class, sourceId);
		if (reqSuiteMember != null) {
			this.sequenceManager.updateSequence(ReqSuiteMember.class, new DBParam(REQ_SUITE_ID, reqSuiteMember.getReqSuite().getID()), sourceId, refId);
			log.debug("Resequencing of Requirement suite/member was Successful!");
			return true;
		}
		log.debug("Resequencing of Requirement suite/member was not successful!");
		return false;
	}

	@Override
	public ReqSuiteMemberOutputBean getMemberRepresentation(Long memberId) {
		// No order is requested, so when the member belongs to several suites, which row comes
		// first depends on the database. getParent(Long) sorts by ID for a stable choice.
		ReqSuiteMember[] members = activeObjects.find(ReqSuiteMember.class, Query.select().where(MEMBER + " = ?", memberId));
		if (members != null && members.length > 0) {
			return new ReqSuiteMemberOutputBean(members[0]);
		}
		return null;
	}
}
