/*
 * Upgrade task for model version 901 that copies every SynapseFilter row into a new CommonFilter
 * row with the same user, project, name, category, module, type, query and default flag.
 */
package com.zalviria.synapse.ao.upgrade.v901;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.DBParam;

import org.apache.log4j.Logger;

public class UpgradeTask901 implements ActiveObjectsUpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask901.class);
	
	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("901");
	}
	
	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		log.info("Running upgrade task 901");
		migrateSynapseFilter(currentVersion, ao);
		log.info("Upgrade task 901 completed successfuly");
	}
	
	private void migrateSynapseFilter(ModelVersion currentVersion, ActiveObjects ao) {
		log.debug("migrateSynapseFilter starts");
		// Both tables are brought in line with their definitions before SynapseFilter is read and
		// CommonFilter is written.
		ao.migrate(SynapseFilter.class);
		ao.migrate(CommonFilter.class);
		SynapseFilter[] synapseFilters = ao.find(SynapseFilter.class);
		if(synapseFilters != null && synapseFilters.length > 0) {
			for(SynapseFilter synapseFilter : synapseFilters) {
				// Source rows stay in place, and each copy gets its own new ID; the column names
				// here must match the CommonFilter getters, such as DEFAULT for isDefault.
				ao.create(CommonFilter.class, 
				new DBParam("USER", synapseFilter.getUser()),
				new DBParam("PROJECT_ID", synapseFilter.getProjectId()),
				new DBParam("FILTER_NAME", synapseFilter.getFilterName()),
				new DBParam("FILTER_CATEGORY", synapseFilter.getFilterCategory()),
				new DBParam("MODULE_NAME", synapseFilter.getModuleName()),
				new DBParam("FILTER_TYPE", synapseFilter.getFilterType()),
				new DBParam("FILTER_QUERY", synapseFilter.getFilterQuery()),
				new DBParam("DEFAULT", synapseFilter.isDefault())
				);
			}
		}
		log.debug("migrateSynapseFilter ends");
	}
	
}
