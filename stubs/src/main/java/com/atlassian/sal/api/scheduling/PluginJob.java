// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.sal.api.scheduling;

import java.util.Map;

/** Stand-in for the host's PluginJob (the issue-tracker host is served by no registry): a job the scheduler runs. */
public interface PluginJob {
    void execute(Map<String, Object> jobDataMap);
}
