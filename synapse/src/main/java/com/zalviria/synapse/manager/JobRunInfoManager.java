package com.zalviria.synapse.manager;

import com.zalviria.synapse.bean.JobRunInfoOutputBean;

import java.sql.Timestamp;

public interface JobRunInfoManager {

	/**
	 * Add and update take the same arguments. All lookups are by Integer job id.
	 */
	JobRunInfoOutputBean addJobRunInfo(Integer JobId,Timestamp runTime,String message);
	JobRunInfoOutputBean updateJobRunInfo(Integer JobId,Timestamp runTime,String message);
	boolean deleteJobRunInfo(Integer jobId);
	JobRunInfoOutputBean getJobRunInfo(Integer jobId);
	JobRunInfoOutputBean getLastRunInfo(Integer jobId);
	
}
