package com.atlassian.jira.template;

/** Stand-in for the host's TemplateSource (the issue-tracker host is served by no registry): where a template comes from. */
public final class TemplateSource {

	private final String path;

	TemplateSource(String path) {
		this.path = path;
	}

	/** The template's path on the class path. */
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return path;
	}
}
