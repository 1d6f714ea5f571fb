package com.atlassian.upm.api.license;

/** Stand-in for the host's PluginLicenseManager (the issue-tracker host is served by no registry). */
public interface PluginLicenseManager {
}
