// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.velocity;

import java.util.Map;

/** Stand-in for the host's VelocityManager (the issue-tracker host is served by no registry): renders Velocity templates from the class path. */
public interface VelocityManager {

	/**
	 * The template rendered with the parameters.
	 * @param templateDirectory prefix of the template's path ("" for none)
	 * @param encoding the template's encoding, null for UTF-8
	 */
	String getEncodedBody(String templateDirectory, String template, String encoding, Map<String, Object> contextParameters);
}
