/*
 * Declares the operations on baselines: named groups, baselines found by id, by group and baseline
 * name, or by version, the items recorded in a baseline, and approvals with their approvers. Input
 * beans carry the data to store, and output beans describe what was stored or found.
 */
package com.zalviria.synapserm.manager;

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

import java.util.Collection;

public interface BaselineManager {
	
	public GroupOutputBean addGroup(GroupInputBean groupInputBean);
	
	public GroupOutputBean getGroupByName(String groupName, Long id);
	
	public GroupOutputBean getGroup(Integer id);
	
	public BaselineOutputBean addBaseline(BaselineInputBean baselineInputBean);
	
	public BaselineOutputBean getBaseline(Integer id);
	
	public BaselineOutputBean getBaselineByName(String groupName, String baselineName, Long id);
	
	public Collection<BaselineOutputBean> getBaselines(Long id, Collection<OrderBean> orderBy);
	
	public BaselineOutputBean editBaseline(BaselineInputBean baselineInputBean);
	
	/**
	 * Reports the outcome as a boolean rather than a bean, as deleteBaselineItem does.
	 */
	public boolean deleteBaseline(Integer id);
	
	public BaselineItemOutputBean addBaselineItem(BaselineItemInputBean baselineItemInputBean);
	
	public BaselineItemOutputBean updateBaselineItem(BaselineItemInputBean baselineItemInputBean);
	
	public boolean deleteBaselineItem(Integer id);
	
	public BaselineItemOutputBean getBaselineItem(Integer id);
	
	/**
	 * Items are fetched by their baseline's Integer id, so a baseline must exist before its items
	 * can be listed.
	 */
	public Collection<BaselineItemOutputBean> getBaselineItems(Integer baselineId);
	
	public ApprovalOutputBean addApproval(ApprovalInputBean approvalInputBean);
	
	public ApprovalOutputBean getApproval(Integer id);
	
	public ApproverOutputBean addApprover(ApproverInputBean approverInputBean);
	
	public Collection<ApproverOutputBean> getApprovers(Integer approvalId);
	
	/**
	 * Returns a collection, so callers must handle zero or several baselines for one version id.
	 */
	public Collection<BaselineOutputBean> getBaselineByVersion(Integer versionId);
	
	/**
	 * Renames a group from its id and a new name alone, unlike addGroup, which takes a full input
	 * bean.
	 */
	public GroupOutputBean updateGroup(Integer groupId, String name);
}
