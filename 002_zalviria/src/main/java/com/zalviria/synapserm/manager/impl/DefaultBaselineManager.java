/*
 * Stores and reads baseline data through Active Objects: groups scoped to a project, baselines
 * inside groups, baseline items that tie a baseline to a version and an approval, and approvals
 * with their approvers. Each method either turns an input bean into DBParam column values for a
 * create, or runs a get or find, and wraps each resulting entity in an output bean. The only state
 * is the injected ActiveObjects service. Where the code reaches the empty-result check, lookups
 * return null instead of an empty collection. Column names in raw where clauses are double-quoted
 * when PluginUtil reports PostgreSQL, which folds unquoted identifiers to lower case.
 */
package com.zalviria.synapserm.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapserm.ao.Approval;
import com.zalviria.synapserm.ao.Approver;
import com.zalviria.synapserm.ao.Baseline;
import com.zalviria.synapserm.ao.BaselineItem;
import com.zalviria.synapserm.ao.Group;
import com.zalviria.synapserm.ao.Version;
import com.zalviria.synapserm.bean.ApprovalInputBean;
import com.zalviria.synapserm.bean.ApprovalOutputBean;
import com.zalviria.synapserm.bean.ApproverInputBean;
import com.zalviria.synapserm.bean.ApproverOutputBean;
import com.zalviria.synapserm.bean.BaselineInputBean;
import com.zalviria.synapserm.bean.BaselineItemInputBean;
import com.zalviria.synapserm.bean.BaselineItemOutputBean;
import com.zalviria.synapserm.bean.BaselineOutputBean;
import com.zalviria.synapserm.bean.GroupInputBean;
import com.zalviria.synapserm.bean.GroupOutputBean;
import com.zalviria.synapserm.bean.OrderBean;
import com.zalviria.synapserm.manager.BaselineManager;
import com.zalviria.synapserm.util.PluginUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

public class DefaultBaselineManager implements BaselineManager {
	
	/**
	 * Column names serve twice: as DBParam keys when creating rows and as literal text inside raw
	 * where clauses, so a change here must match the entity's column name.
	 */
	private static final String USER_ID = "USER_ID";
	private static final String APPROVAL_ID = "APPROVAL_ID";
	private static final String COMMENT = "COMMENT";
	private static final String CREATED_DATE = "CREATED_DATE";
	private static final String CREATED_BY = "CREATED_BY";
	private static final String UPDATED_DATE = "UPDATED_DATE";
	private static final String UPDATED_BY = "UPDATED_BY";
	private static final String ITEM_ID = "ITEM_ID";
	private static final String BASELINE_ID = "BASELINE_ID";
	private static final String VERSION_ID = "VERSION_ID";
	private static final String NAME = "NAME";
	private static final String PROJECT = "PROJECT";
	private static final String DESCRIPTION = "DESCRIPTION";
	private static final String GROUP_ID = "GROUP_ID";
	private static final String ACTIVE = "ACTIVE";

	/**
	 * Every read and write in this class goes through this service.
	 */
	private ActiveObjects activeObjects;

	public DefaultBaselineManager(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;		
	}

	@Override
	public GroupOutputBean addGroup(GroupInputBean groupInputBean) {
		// The creation time comes from the current clock, and the creator is the user id taken
		// from the bean.
		final Group group = activeObjects.create(Group.class,
				new DBParam(NAME, groupInputBean.getGroupName()), new DBParam(PROJECT, groupInputBean.getProjectId()),
				new DBParam(CREATED_DATE, new Timestamp(System.currentTimeMillis())),
				new DBParam(CREATED_BY, groupInputBean.getUserId()));
		if (group != null) {
			return new GroupOutputBean(group);
		}
		return null;
	}

	@Override
	public GroupOutputBean getGroupByName(String name, Long project) {
		String fieldName = NAME;
		// The quoted form is only used for PostgreSQL; other databases get the bare column name.
		if (PluginUtil.isPostgreSql()) {
			fieldName = "\"" + NAME + "\"";
		}
		String projectColumn = PROJECT;
		if (PluginUtil.isPostgreSql()) {
			projectColumn = "\"" + PROJECT + "\"";
		}
		// Both the column and the argument are upper-cased, so "release" matches a group stored as
		// "Release" in the same project; a null name throws a NullPointerException here, and if
		// several rows match only the first returned is used.
		Group groups[] = activeObjects.find(Group.class, Query.select()
				.where("UPPER(" + fieldName + ") = ? AND " + projectColumn + " = ?", new Object[] { name.toUpperCase(), project }));
		if (groups != null && groups.length > 0) {
			return new GroupOutputBean(groups[0]);
		}
		return null;
	}

	@Override
	public GroupOutputBean getGroup(Integer groupId) {
		Group group = activeObjects.get(Group.class, groupId);
		if (group != null) {
			return new GroupOutputBean(group);
		}
		return null;
	}

	@Override
	public BaselineOutputBean addBaseline(BaselineInputBean baselineInputBean) {
		// Created and updated timestamps come from two separate clock reads, so on a new baseline
		// they can differ by a few milliseconds.
		final Baseline baseline = activeObjects.create(Baseline.class,
				new DBParam(NAME, baselineInputBean.getName()), new DBParam(PROJECT, baselineInputBean.getProject()),
				new DBParam(GROUP_ID, baselineInputBean.getGroupId()),
				new DBParam(DESCRIPTION, baselineInputBean.getDescription()),
				new DBParam(ACTIVE, baselineInputBean.isActive()),
				new DBParam(CREATED_DATE, new Timestamp(System.currentTimeMillis())),
				new DBParam(CREATED_BY, baselineInputBean.getCreatedUser()),
				new DBParam(UPDATED_DATE, new Timestamp(System.currentTimeMillis())),
				new DBParam(UPDATED_BY, baselineInputBean.getUpdatedUser()));
		if (baseline != null) {
			return new BaselineOutputBean(baseline);
		}
		return null;
	}

	@Override
	public BaselineOutputBean getBaseline(Integer baselineId) {
		Baseline baseline = activeObjects.get(Baseline.class, baselineId);
		if (baseline != null) {
			return new BaselineOutputBean(baseline);
		}
		return null;
	}

	@Override
	public BaselineOutputBean editBaseline(BaselineInputBean baselineInputBean) {
		// Only name and description change here; project, group, active flag and the updated date
		// and user keep their stored values.
		Baseline baseline = activeObjects.get(Baseline.class, baselineInputBean.getId());
		if (baseline != null) {
			baseline.setName(baselineInputBean.getName());
			baseline.setDescription(baselineInputBean.getDescription());
			// The setters alone do not reach the database; save() writes them.
			baseline.save();
			return new BaselineOutputBean(baseline);
		}
		return null;
	}

	@Override
	public boolean deleteBaseline(Integer baselineId) {
		// Returns false when no baseline has this id, so callers can tell a missing row from a
		// deleted one.
		Baseline baseline = activeObjects.get(Baseline.class, baselineId);
		if (baseline != null) {
			activeObjects.delete(baseline);
			return true;
		}
		return false;
	}

	@Override
	public BaselineItemOutputBean addBaselineItem(BaselineItemInputBean baselineItemInputBean) {
		// The baseline, version and approval values from the bean go in as raw ids under their
		// column names.
		final BaselineItem baselineItem = activeObjects.create(BaselineItem.class,
				new DBParam(BASELINE_ID, baselineItemInputBean.getBaseline()),
				new DBParam(VERSION_ID, baselineItemInputBean.getVersion()),
				new DBParam(APPROVAL_ID, baselineItemInputBean.getApproval()),
				new DBParam(ACTIVE, baselineItemInputBean.isActive()));
		if (baselineItem != null) {
			return new BaselineItemOutputBean(baselineItem);
		}
		return null;
	}

	@Override
	public BaselineItemOutputBean getBaselineItem(Integer baselineItemId) {
		BaselineItem baselineItem = activeObjects.get(BaselineItem.class, baselineItemId);
		if (baselineItem != null) {
			return new BaselineItemOutputBean(baselineItem);
		}
		return null;
	}

	@Override
	public Collection<BaselineItemOutputBean> getBaselineItems(Integer baseline) {
		String baselineColumn = BASELINE_ID;
		if (PluginUtil.isPostgreSql()) {
			baselineColumn = "\"" + BASELINE_ID + "\"";
		}
		// Matches items by baseline id only, regardless of the active flag.
		BaselineItem[] baselineItems = activeObjects.find(BaselineItem.class,
				Query.select().where(baselineColumn + " = ? ", new Object[] { baseline }));
		// No matching items gives null rather than an empty list, so callers must check for null
		// before iterating.
		if (baselineItems != null && baselineItems.length > 0) {
			List<BaselineItemOutputBean> items = new ArrayList<BaselineItemOutputBean>();
			for (BaselineItem item : baselineItems) {
				items.add(new BaselineItemOutputBean(item));
			}
			return items;
		}
		return null;
	}

	@Override
	public ApprovalOutputBean addApproval(ApprovalInputBean approvalInputBean) {
		// An approval row holds just the item id; its approvers are added separately with
		// addApprover pointing at this approval.
		final Approval approval = activeObjects.create(Approval.class, new DBParam(ITEM_ID, approvalInputBean.getItemId()));
		if (approval != null) {
			return new ApprovalOutputBean(approval);
		}
		return null;
	}

	@Override
	public ApprovalOutputBean getApproval(Integer approvalId) {
		Approval approval = activeObjects.get(Approval.class, approvalId);
		if (approval != null) {
			return new ApprovalOutputBean(approval);
		}
		return null;
	}

	@Override
	public ApproverOutputBean addApprover(ApproverInputBean approverInputBean) {
		// The approver's user id fills both USER_ID and CREATED_BY.
		final Approver approver = activeObjects.create(Approver.class,
				new DBParam(USER_ID, approverInputBean.getUserId()),
				new DBParam(APPROVAL_ID, approverInputBean.getApproval()),
				new DBParam(COMMENT, approverInputBean.getComment()),
				new DBParam(CREATED_DATE, new Timestamp(System.currentTimeMillis())),
				new DBParam(CREATED_BY, approverInputBean.getUserId()));
		if (approver != null) {
			return new ApproverOutputBean(approver);
		}
		return null;
	}

	@Override
	public Collection<ApproverOutputBean> getApprovers(Integer approvalId) {
		String approvalColumn = APPROVAL_ID;
		if (PluginUtil.isPostgreSql()) {
			approvalColumn = "\"" + APPROVAL_ID + "\"";
		}
		// Lists every approver row recorded against the approval id, in the order the database
		// returns them.
		Approver[] approvers = activeObjects.find(Approver.class,
				Query.select().where(approvalColumn + " = ? ", new Object[] { approvalId }));
		if (approvers != null && approvers.length > 0) {
			List<ApproverOutputBean> allApprovers = new ArrayList<ApproverOutputBean>();
			for (Approver approver : approvers) {
				allApprovers.add(new ApproverOutputBean(approver));
			}
			return allApprovers;
		}
		return null;
	}

	@Override
	public BaselineItemOutputBean updateBaselineItem(BaselineItemInputBean baselineItemInputBean) {
		BaselineItem baselineItem = activeObjects.get(BaselineItem.class, baselineItemInputBean.getId());
		if (baselineItem != null) {
			// Only the approval link is replaced; null comes back both when the item is missing
			// and when the approval is missing, and in the second case the item is left unchanged.
			Approval approval = activeObjects.get(Approval.class, baselineItemInputBean.getApproval());
			if (approval != null) {
				baselineItem.setApproval(approval);
				baselineItem.save();
				return new BaselineItemOutputBean(baselineItem);
			}
		}
		return null;
	}

	@Override
	public Collection<BaselineOutputBean> getBaselines(Long projectId, Collection<OrderBean> orders) {
		// Orders are joined as key and direction pairs: keys NAME ASC and CREATED_DATE DESC give
		// ",NAME ASC,CREATED_DATE DESC", and substring(1) drops the leading comma. Keys go in as
		// given, without the PostgreSQL quoting.
		String orderClause = "";
		if (orders != null && orders.size() > 0) {
			for (OrderBean orderBean : orders) {
				orderClause = orderClause + "," + orderBean.getKey() + " " + orderBean.getOrder();
			}
			orderClause = orderClause.substring(1);
		}
		String projectColumn = PROJECT;
		if (PluginUtil.isPostgreSql()) {
			projectColumn = "\"" + PROJECT + "\"";
		}
		Baseline baselines[] = null;
		// With no orders the query has no order clause, so row order is whatever the database
		// returns.
		if (StringUtils.isNotBlank(orderClause)) {
			baselines = activeObjects.find(Baseline.class,
					Query.select().where(projectColumn + " = ?", new Object[] { projectId }).order(orderClause));
		} else {
			baselines = activeObjects.find(Baseline.class,
					Query.select().where(projectColumn + " = ?", new Object[] { projectId }));
		}
		if (baselines != null && baselines.length > 0) {
			List<BaselineOutputBean> projectBaselines = new ArrayList<BaselineOutputBean>();
			for (Baseline baseline : baselines) {
				projectBaselines.add(new BaselineOutputBean(baseline));
			}
			return projectBaselines;
		}
		return null;
	}

	@Override
	public boolean deleteBaselineItem(Integer baselineItemId) {
		// Deletes only the item row and reports false when the id is unknown.
		BaselineItem baselineItem = activeObjects.get(BaselineItem.class, baselineItemId);
		if (baselineItem != null) {
			activeObjects.delete(baselineItem);
			return true;
		}
		return false;
	}

	@Override
	public BaselineOutputBean getBaselineByName(String groupName, String baselineName, Long project) {
		String fieldName = NAME;
		if (PluginUtil.isPostgreSql()) {
			fieldName = "\"" + NAME + "\"";
		}
		String projectColumn = PROJECT;
		if (PluginUtil.isPostgreSql()) {
			projectColumn = "\"" + PROJECT + "\"";
		}
		// Two steps: the group is found by case-insensitive name within the project, then the
		// baseline by case-insensitive name within that group's id. The same quoted NAME column is
		// used against both tables.
		Group groups[] = activeObjects.find(Group.class, Query.select()
				.where("UPPER(" + fieldName + ") = ? AND " + projectColumn + " = ?", new Object[] { groupName.toUpperCase(), project }));
		// If several groups share the name, only the first is searched for the baseline.
		if (groups != null && groups.length > 0) {
			String groupColumn = GROUP_ID;
			if (PluginUtil.isPostgreSql()) {
				groupColumn = "\"" + GROUP_ID + "\"";
			}
			Baseline baselines[] = activeObjects.find(Baseline.class, Query.select()
					.where("UPPER(" + fieldName + ") = ? AND " + groupColumn + " = ?", new Object[] { baselineName.toUpperCase(), groups[0].getID() }));
			if (baselines != null && baselines.length > 0) {
				return new BaselineOutputBean(baselines[0]);
			}
		}
		return null;
	}

	@Override
	public Collection<BaselineOutputBean> getBaselineByVersion(Integer versionId) {
		// The ID column needs the same PostgreSQL quoting as the other columns because it appears
		// inside the raw join text.
		String idColumn = "ID";
		String versionColumn = VERSION_ID;
		if (PluginUtil.isPostgreSql()) {
			idColumn = "\"ID\"";
			versionColumn = "\"" + VERSION_ID + "\"";
		}
		// Aliases VER and BLI let the join condition name each table; the join links each item to
		// its version row, and the filter keeps items whose version id equals the argument.
		net.java.ao.Query query = net.java.ao.Query.select().alias(Version.class, "VER")
				.alias(BaselineItem.class, "BLI").join(Version.class, "VER." + idColumn + " = BLI." + versionColumn)
				.where("BLI." + versionColumn + " = ?", new Object[] { versionId });
		BaselineItem baselineItems[] = activeObjects.find(BaselineItem.class, query);
		if (baselineItems != null && baselineItems.length > 0) {
			Collection<BaselineOutputBean> baselines = new ArrayList<BaselineOutputBean>();
			for (BaselineItem item : baselineItems) {
				// Each matching item adds its own baseline with no de-duplication, so a baseline
				// holding two items for the same version appears twice.
				baselines.add(new BaselineOutputBean(item.getBaseline()));
			}
			return baselines;
		}
		return null;
	}

	@Override
	public GroupOutputBean updateGroup(Integer groupId, String groupName) {
		// An unknown group id gives null; otherwise only the name changes, and unlike a lookup by
		// name no case-insensitive uniqueness check is made.
		Group group = activeObjects.get(Group.class, groupId);
		if (group != null) {
			group.setName(groupName);
			group.save();
			return new GroupOutputBean(group);
		}
		return null;
	}

}
