// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.plugin.profile;

import java.util.Map;

/** Stand-in for the host's UserFormatManager (the issue-tracker host is served by no registry): a user shown in one of the host's formats. */
public interface UserFormatManager {

	/** The user (by key) in the format (e.g. "avatarFullNameHover") for the element id; parameters fill the format. */
	String formatUserkey(String userKey, String formatType, String id, Map<String, Object> params);
}
