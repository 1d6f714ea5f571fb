// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.configurable;

import java.util.Map;

/** Stand-in for the host's ValuesGenerator (the issue-tracker host is served by no registry): the choices of a report's select field. */
public interface ValuesGenerator<T> {

	/** Choices by key, given the report's parameters ("project" and the like). */
	@SuppressWarnings("rawtypes")
	Map<String, T> getValues(Map userParams);
}
