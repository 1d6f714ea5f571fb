/*
 * Declares the baseline operations that DefaultBaselineService implements. A project holds
 * baselines in named groups, items pin an issue version into a baseline, and approvals with
 * approvers attach to those items; groups can also be looked up and renamed. Every method declares
 * InvalidDataException. Baselines, items, approvals and groups use Integer ids, while projects and
 * users use Long ids, and some lookups take a project key String instead.
 */
package com.zalviria.synapserm.service;

import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.bean.ApprovalOutputBean;
import com.zalviria.synapserm.bean.ApproverOutputBean;
import com.zalviria.synapserm.bean.BaselineDisplayBean;
import com.zalviria.synapserm.bean.BaselineItemDisplayBean;
import com.zalviria.synapserm.bean.BaselineItemOutputBean;
import com.zalviria.synapserm.bean.BaselineOutputBean;
import com.zalviria.synapserm.bean.GroupOutputBean;
import com.zalviria.synapserm.bean.OrderBean;

import java.util.Collection;

public interface BaselineService {
	
	/**
	 * In DefaultBaselineService the group is found or created by its trimmed name, and each issue
	 * key that resolves to an issue gets a version item, while keys that resolve to nothing are
	 * skipped.
	 */
	public BaselineOutputBean addBaseline(String baselineName, Long project, String description, String groupName, Long userId, Collection<String> issueKeys) throws InvalidDataException;
	
	public BaselineOutputBean getBaseline(Integer baselineId) throws InvalidDataException;
	
	public BaselineOutputBean editBaseline(Integer baselineId, String baselineName, String description,  Long userId) throws InvalidDataException;
	
	public boolean deleteBaseline(Integer baselineId) throws InvalidDataException;
	
	/**
	 * versionId is a version record id, not an issue id, and the implementation also records one
	 * approval carrying the given user and comment.
	 */
	public BaselineItemOutputBean addBaselineItem(Integer baseline, Integer versionId, Long userId,String comment) throws InvalidDataException;
	
	public BaselineItemOutputBean getBaselineItem(Integer baselineItemId) throws InvalidDataException;
	
	/**
	 * Takes a project key, where addBaseline takes a project id.
	 */
	public BaselineOutputBean getBaselineByName(String groupName,String baselineName, String projectKey) throws InvalidDataException;
	
	public Collection<BaselineItemOutputBean> getBaselineItems(Integer baseline) throws InvalidDataException;
	
	public ApprovalOutputBean addApproval(Integer itemId, Long userId,String comment) throws InvalidDataException;
	
	public ApprovalOutputBean getApproval(Integer approvalId) throws InvalidDataException;
	
	public Collection<ApproverOutputBean> getApprovers(Integer approvalId) throws InvalidDataException;
	
	/**
	 * The two getBaselines overloads differ only in how the project is named, and the Long form
	 * resolves the key and delegates to the String form, so both return null for an unknown
	 * project.
	 */
	public Collection<BaselineDisplayBean> getBaselines(Long projectId, Collection<OrderBean> orderByList) throws InvalidDataException;
	
	public Collection<BaselineDisplayBean> getBaselines(String projectKey, Collection<OrderBean> orderByList) throws InvalidDataException;
	
	public Collection<BaselineItemDisplayBean> getBaselineDetails(Integer baselineId) throws InvalidDataException;
	
	public GroupOutputBean updateGroup(Integer groupId,String group)throws InvalidDataException;
	
	public GroupOutputBean getGroupByName(String group,String project) throws InvalidDataException;
}
