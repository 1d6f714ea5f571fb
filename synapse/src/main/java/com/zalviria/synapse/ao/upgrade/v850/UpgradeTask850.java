/*
 * The upgrade to model version 850 inserts one ConfigMap row that turns on the time tracking flag
 * by default.
 */
package com.zalviria.synapse.ao.upgrade.v850;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.zalviria.synapse.ao.ConfigMap;

import net.java.ao.DBParam;

import org.apache.log4j.Logger;

public class UpgradeTask850 implements ActiveObjectsUpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask850.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("850");
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		log.info("Running upgrade task 850");
		// The DBParam names are the table's column names, and the value is stored as the string
		// "true" rather than as a boolean.
		ao.create(ConfigMap.class, 
				new DBParam("KEY","synapse.config.timetracking.flag"), 
				new DBParam("VALUE","true"));
		log.debug("Time tracking feature enabled by default");
	}

}
