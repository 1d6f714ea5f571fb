/*
 * Implements the job-run-info service by passing each call straight to a JobRunInfoManager
 * supplied at construction, returning its result unchanged and letting its InvalidDataException
 * propagate; the service adds no checks, caching or logging of its own.
 */
package com.zalviria.synapse.service.impl;

import com.zalviria.synapse.bean.JobRunInfoOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.JobRunInfoManager;
import com.zalviria.synapse.service.JobRunInfoService;

import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class DefaultJobRunInfoService implements JobRunInfoService {
	private static final Logger log = Logger.getLogger(DefaultJobRunInfoService.class);
	/**
	 * Set once in the constructor and read by every method, so a null manager would make each call
	 * throw a NullPointerException.
	 */
	private final JobRunInfoManager jobRunInfoManager;

	public DefaultJobRunInfoService (JobRunInfoManager jobRunInfoManager){
		this.jobRunInfoManager = jobRunInfoManager;
	}

	@Override
	public JobRunInfoOutputBean addJobRunInfo(Integer subscriptionId, Timestamp executionTime, String status) throws InvalidDataException {
		return jobRunInfoManager.addJobRunInfo (subscriptionId, executionTime, status);
	}
	@Override
	public JobRunInfoOutputBean updateJobRunInfo(Integer runId, Timestamp executionTime, String status) throws InvalidDataException {
		// Unlike addJobRunInfo, which takes a subscription id, the record here is identified by
		// its run id.
		return jobRunInfoManager.updateJobRunInfo (runId, executionTime, status);

	}
	@Override
	public boolean deleteJobRunInfo(Integer jobRunInfoId) throws InvalidDataException {
		return jobRunInfoManager.deleteJobRunInfo (jobRunInfoId);
	}

	@Override
	public JobRunInfoOutputBean getJobRunInfo(Integer jobRunInfoId) throws InvalidDataException {
		return jobRunInfoManager.getJobRunInfo (jobRunInfoId);
	}

	@Override
	public JobRunInfoOutputBean getLastRunInfo(Integer subscriptionId) throws InvalidDataException {
		return jobRunInfoManager.getLastRunInfo (subscriptionId);
	}
}
