package com.zalviria.synapserm.util;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapserm.helper.ChangeLogUtil;

import java.util.Collection;
import java.util.List;

/**
 * Static helpers of the requirement side; most hand on to the test side's PluginUtil.
 */
public class PluginUtil {

	/**
	 * Records on the issue's history that the linked issue was added or removed; the field is the
	 * action (e.g. "Add Child Requirement") and the new value the linked issue's key. Nothing is
	 * written when either issue is missing.
	 */
	public static void createChangeHistoryLog(Issue issue, Issue linkedIssue, String action) {
		if (issue == null || linkedIssue == null) {
			return;
		}
		ChangeLogUtil.create(issue, "custom", action, null, null, null, linkedIssue.getKey());
	}

	public static List<TreeFilterItem> getFilters(TreeItem treeItem) {
		return com.zalviria.synapse.core.util.PluginUtil.getFilters(treeItem);
	}

	public static boolean isFilterPassed(Issue issue, Collection<TreeFilterItem> filters) {
		return com.zalviria.synapse.core.util.PluginUtil.isFilterPassed(issue, filters);
	}

	public static String getPluginKey() {
		return com.zalviria.synapse.core.util.PluginUtil.getPluginKey();
	}

	public static String getLocalizedIssueTypeNames(SynapseConfig synapseConfig, String synapseTypeName) {
		return com.zalviria.synapse.util.PluginUtil.getLocalizedIssueTypeNames(synapseConfig, synapseTypeName);
	}

	public static boolean hasValidLicense() {
		return com.zalviria.synapse.util.PluginUtil.hasValidLicense();
	}

	public static boolean isPostgreSql() {
		return com.zalviria.synapse.util.PluginUtil.isPostgreSql();
	}
}
