package com.atlassian.jira.template;

/** Stand-in for the host's TemplateSources (the issue-tracker host is served by no registry). */
public final class TemplateSources {

	private TemplateSources() {
	}

	/** A template file on the class path. */
	public static TemplateSource file(String path) {
		return new TemplateSource(path);
	}
}
