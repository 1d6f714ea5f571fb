// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Stand-in for the host's PluginLicenseManager (the issue-tracker host is served by no registry). */
public interface PluginLicenseManager {

	/** The plug-in's licence, or none. */
	Option<PluginLicense> getLicense();
}
