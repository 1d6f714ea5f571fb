// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.config;

import java.util.Collection;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

/** Stand-in for the host's ConstantsManager (the issue-tracker host is served by no registry): issue types, priorities, resolutions, statuses. */
public interface ConstantsManager {

	/** The kinds of issue constants and the type names the lookups take. */
	enum CONSTANT_TYPE {
		ISSUE_TYPE("IssueType"), PRIORITY("Priority"), RESOLUTION("Resolution"), STATUS("Status");

		private final String type;

		CONSTANT_TYPE(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	Collection<IssueType> getAllIssueTypeObjects();

	Collection<Priority> getPriorities();

	Collection<Resolution> getResolutions();

	Collection<Status> getStatuses();

	/** The constant of the type (a {@link CONSTANT_TYPE#getType()}) with that id, or null. */
	IssueConstant getConstantObject(String constantType, String id);

	/** The constant of the type with that name, or null. */
	IssueConstant getIssueConstantByName(String constantType, String name);
}
