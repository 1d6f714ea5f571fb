// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.template.velocity;

import java.util.Map;

/** Stand-in for the host's VelocityParamFactory (the issue-tracker host is served by no registry). */
public interface VelocityParamFactory {

	/** The parameters every template of the host gets (base URL, i18n, the user...). */
	Map<String, Object> getDefaultVelocityParams();
}
