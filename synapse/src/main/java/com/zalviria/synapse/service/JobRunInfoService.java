/*
 * Stores and reads run records for a job keyed by an Integer job id. Add and update take the last
 * run time and status and return the resulting record. Delete reports its outcome as a boolean,
 * and every operation may throw InvalidDataException.
 */
package com.zalviria.synapse.service;

import com.zalviria.synapse.bean.JobRunInfoOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;

import java.sql.Timestamp;

public interface JobRunInfoService {

	JobRunInfoOutputBean addJobRunInfo(Integer jobId, Timestamp lastRunTime,
			String lastRunStatus) throws InvalidDataException;

	JobRunInfoOutputBean updateJobRunInfo(Integer jobId, Timestamp lastRunTime,
			String lastRunStatus) throws InvalidDataException;

	boolean deleteJobRunInfo(Integer jobId) throws InvalidDataException;

	JobRunInfoOutputBean getJobRunInfo(Integer jobId) throws InvalidDataException;

	JobRunInfoOutputBean getLastRunInfo(Integer jobId) throws InvalidDataException;

}
