package com.atlassian.upm.api.license.entity;

/** Stand-in for the host's PluginLicense (the issue-tracker host is served by no registry). */
public interface PluginLicense {

	boolean isValid();
}
