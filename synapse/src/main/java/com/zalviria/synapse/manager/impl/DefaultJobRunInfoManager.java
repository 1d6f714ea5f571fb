package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapse.ao.JobRunInfo;
import com.zalviria.synapse.bean.JobRunInfoOutputBean;
import com.zalviria.synapse.manager.JobRunInfoManager;

import java.sql.Timestamp;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

/**
 * This manager provides following features,
 * 
 * <p>Create {@link JobRunInfo}.
 * <p>Update {@link JobRunInfo}.
 * <p>Delete {@link JobRunInfo} by id.
 * <p>Retrieve {@link JobRunInfo} by id.
 * <p>Retrieves last {@link JobRunInfo} by subscription id.
 *
 */
public class DefaultJobRunInfoManager implements JobRunInfoManager {
    private static final Logger log = Logger.getLogger(DefaultJobRunInfoManager.class);
    private final ActiveObjects activeObjects;

    public DefaultJobRunInfoManager(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Adds {@link JobRunInfo}.
     * 
     * @param subscriptionId the subscription id
     * @param executionTime the execution time
     * @param status the status of job
     */
    @Override
    public JobRunInfoOutputBean addJobRunInfo(Integer subscriptionId, Timestamp executionTime, String status) {
        // Each call adds a new row and earlier runs for the subscription are kept. getLastRunInfo
        // relies on that history.
        JobRunInfo jobRunInfo = activeObjects.create(JobRunInfo.class,
                new DBParam("SUBSCRIPTION_ID", subscriptionId), 
                new DBParam("EXECUTION_TIME", executionTime),
                new DBParam("STATUS", status));
        if (jobRunInfo != null) {
            log.info("Job run created successfully; Info:" + jobRunInfo);
            return new JobRunInfoOutputBean(jobRunInfo);
        } else {
            log.warn("Job run info could not be created for the subscription id " + subscriptionId);
            return null;
        }
    }

    /**
     * Updates the {@link JobRunInfo} for given id.
     * 
     * @param jobRunInfoId
     */
    @Override
    public JobRunInfoOutputBean updateJobRunInfo(Integer jobRunInfoId, Timestamp executionTime, String status) {
        // Only execution time and status change; the subscription id keeps the value it was
        // created with.
        JobRunInfo jobRunInfo = activeObjects.get(JobRunInfo.class, jobRunInfoId);
        if (jobRunInfo != null) {
            jobRunInfo.setExecutionTime(executionTime);
            jobRunInfo.setStatus(status);
            jobRunInfo.save();
            return new JobRunInfoOutputBean(jobRunInfo);
        } else {
            log.warn("No Job run info found for id " + jobRunInfoId);
            return null;
        }
    }

    /**
     * Deletes the {@link JobRunInfo} for given id.
     * 
     * @param jobRunInfoId
     * @return success or failure of the operation
     */
    @Override
    public boolean deleteJobRunInfo(Integer jobRunInfoId) {
        // Returns false when no row exists for the id, so callers can tell a missing row from a
        // deletion.
        JobRunInfo jobRunInfo = activeObjects.get(JobRunInfo.class, jobRunInfoId);
        if (jobRunInfo != null) {
            activeObjects.delete(jobRunInfo);
            return true;
        } else {
            log.warn("No Job run info found for id " + jobRunInfoId);
            return false;
        }

    }

    /**
     * Retrieves {@link JobRunInfoOutputBean} for given id.
     * 
     * @param jobRunInfoId
     * @return {@link JobRunInfoOutputBean} object
     */
    @Override
    public JobRunInfoOutputBean getJobRunInfo(Integer jobRunInfoId) {
        JobRunInfo jobRunInfo = activeObjects.get(JobRunInfo.class, jobRunInfoId);
        if (jobRunInfo != null) {
            return new JobRunInfoOutputBean(jobRunInfo);
        } else {
            log.warn("No Job run info found for id " + jobRunInfoId);
            return null;
        }
    }

    /**
     * Retrieves latest {@link JobRunInfoOutputBean} for given subscription id.
     * 
     * @param subscriptionId
     * @return {@link JobRunInfoOutputBean} object
     */
    @Override
    public JobRunInfoOutputBean getLastRunInfo(Integer subscriptionId) {
        // Ordering by ascending ID and taking the last element picks the most recently created
        // row, not the one with the latest EXECUTION_TIME. Rows with ids 3, 7 and 9 give row 9
        // even if row 7 carries a later time.
        JobRunInfo[] jobRunInfos = activeObjects.find(JobRunInfo.class, Query.select()
                .where("SUBSCRIPTION_ID = ?", subscriptionId).order("ID ASC"));
        if(jobRunInfos != null && jobRunInfos.length > 0) {
            return new JobRunInfoOutputBean(jobRunInfos[jobRunInfos.length - 1]);
        } else {
            log.info("No Job run info found for the subscription id " + subscriptionId);
        }
        
        return null;
    }
}
