package com.zalviria.synapse.ao.upgrade.v910;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.DBParam;

import org.apache.log4j.Logger;

/**
 * Model version 910 brought column configurations: it creates the default configuration of the
 * test cycle's run list (user and project 0, module test-cycle, category web-page).
 */
public class UpgradeTask910 implements ActiveObjectsUpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask910.class);

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("910");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		log.info("Running upgrade task 910");
		ao.migrate(ColumnConfig.class, Column.class);
		ao.create(ColumnConfig.class,
				new DBParam("USER", 0L),
				new DBParam("PROJECT", 0L),
				new DBParam("MODULE_NAME", "test-cycle"),
				new DBParam("CATEGORY", "web-page"),
				new DBParam("DEFAULT", true));
		log.info("Upgrade task 910 completed successfuly");
	}
}
