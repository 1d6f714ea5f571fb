/*
 * Reports whether the plugin's license, as read from the injected license manager, is present and
 * valid. The result is false unless a license is defined and its own validity check passes.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.zalviria.synapse.service.LicenseUtilService;

public class DefaultLicenseUtilService implements LicenseUtilService{
	
    private final PluginLicenseManager pluginLicenseManager;

	
	public DefaultLicenseUtilService(PluginLicenseManager pluginLicenseManager){
		this.pluginLicenseManager = pluginLicenseManager;
	}
	
    public boolean hasValidLicense()
    {
        //Get license information
        boolean licenseValidity = false;
        // The license is fetched twice: once to test that the Option holds a value, then again to
        // read it, so get() is reached only after isDefined() returned true.
        if ( pluginLicenseManager.getLicense().isDefined() )
        {
            final Option<PluginLicense> license = pluginLicenseManager.getLicense();
            if ( license != null )
            {
            	PluginLicense pluginLicense = license.get();
            	if ( pluginLicense != null )
            	{
            		licenseValidity = pluginLicense.isValid();
            	}
            }
        }
        return licenseValidity;
    }

}
