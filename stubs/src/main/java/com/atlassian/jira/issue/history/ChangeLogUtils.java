// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.history;

import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

import java.util.Collection;

/**
 * Stand-in for the host's ChangeLogUtils (the issue-tracker host is served by no registry).
 * Change groups go to the recorder the host registers (its change history).
 */
public class ChangeLogUtils {
    /** Where the host keeps change groups. */
    public interface ChangeGroupRecorder {
        GenericValue record(ApplicationUser author, GenericValue before, GenericValue after, Collection<ChangeItemBean> changeItems);
    }

    private static volatile ChangeGroupRecorder recorder;

    private ChangeLogUtils() {
    }

    public static void setRecorder(ChangeGroupRecorder changeGroupRecorder) {
        recorder = changeGroupRecorder;
    }

    /**
     * Records one change group of the given items for the issue; null when there is nothing to record.
     * generateChangeItems (derive items from before/after) is not supported: only the given items are kept.
     */
    public static GenericValue createChangeGroup(ApplicationUser changeAuthor, GenericValue before, GenericValue after,
            Collection<ChangeItemBean> incomingChangeItems, boolean generateChangeItems) {
        ChangeGroupRecorder r = recorder;
        if (r == null || incomingChangeItems == null || incomingChangeItems.isEmpty()) {
            return null;
        }
        return r.record(changeAuthor, before, after, incomingChangeItems);
    }
}
