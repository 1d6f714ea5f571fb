/*
 * Shows a fragment only while PluginUtil's static license check passes. It uses no injected
 * services and no init parameters, and it ignores the context map.
 */
package com.zalviria.synapse.web.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.zalviria.synapse.util.PluginUtil;

import java.util.Map;

public class LicenseValidityCondition implements Condition {
	
	@Override
	public void init(Map<String, String> arg0) throws PluginParseException {}

	@Override
	public boolean shouldDisplay(Map<String, Object> params) {
		return PluginUtil.hasValidLicense();
	}
}
