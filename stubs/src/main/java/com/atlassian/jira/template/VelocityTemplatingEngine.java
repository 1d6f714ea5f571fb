// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.template;

import java.util.Map;

/** Stand-in for the host's VelocityTemplatingEngine (the issue-tracker host is served by no registry). */
public interface VelocityTemplatingEngine {

	RenderRequest render(TemplateSource source);

	/** A template about to be rendered with some parameters. */
	interface RenderRequest {

		RenderRequest applying(Map<String, Object> parameters);

		/** The rendered text, HTML-escaping left to the template; a failure is a VelocityException. */
		String asHtml();
	}
}
