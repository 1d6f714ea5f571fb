package com.zalviria.synapse.manager;

import com.zalviria.synapse.bean.JobRunInfoOutputBean;

import java.sql.Timestamp;

public interface JobRunInfoManager {

	/**
	 * Add and update take the same argument types, but add takes a subscription id and update a
	 * job run info id. All lookups are by Integer id.
	 */
	JobRunInfoOutputBean addJobRunInfo(Integer subscriptionId,Timestamp executionTime,String status);
	JobRunInfoOutputBean updateJobRunInfo(Integer jobRunInfoId,Timestamp executionTime,String status);
	boolean deleteJobRunInfo(Integer jobRunInfoId);
	JobRunInfoOutputBean getJobRunInfo(Integer jobRunInfoId);
	JobRunInfoOutputBean getLastRunInfo(Integer subscriptionId);
	
}
