/*
 * The upgrade to model version 860 first migrates the AutomationApp schema. It then writes a
 * ConfigMap row of type AUTOMATION that records whether any automation app rows exist.
 */
package com.zalviria.synapse.ao.upgrade.v860;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.DBParam;

import org.apache.log4j.Logger;

public class UpgradeTask860 implements ActiveObjectsUpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask860.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("860");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		log.info("Running upgrade task 860");
		// Migration must run first so that the automationapp table matches this package's
		// definition before find queries it.
		ao.migrate(AutomationApp.class);        
        AutomationApp[] automationApps = ao.find(AutomationApp.class);
        String legacyAutomation = "N";
        // For example, with zero app rows the flag stays "N", and with one or more rows it becomes
        // "Y".
        if (automationApps != null && automationApps.length > 0) {
        	legacyAutomation = "Y";
        }
        // ConfigMap here is this package's interface, which defines the TYPE column that the third
        // DBParam writes.
        ConfigMap configMap = ao.create(ConfigMap.class,
                new DBParam("KEY", "synapse.config.legacy.automation"),
                new DBParam("VALUE", legacyAutomation),new DBParam("TYPE", "AUTOMATION"));
        log.debug("Upgrade task ran successfuly"+configMap);
	}

}
