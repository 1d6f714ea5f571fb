// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.sal.api.scheduling;

import java.util.Date;
import java.util.Map;

/** Stand-in for the host's PluginScheduler (the issue-tracker host is served by no registry). */
public interface PluginScheduler {
    /** Runs a new instance of the job class from startTime on, every repeatInterval milliseconds, with the data map. */
    void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap, Date startTime, long repeatInterval);

    void unscheduleJob(String jobKey);
}
