/*
 * Persists saved filters as CommonFilter rows through ActiveObjects and turns each loaded row into
 * a SynapseFilterOutputBean, so callers get beans rather than entities. Writes use create,
 * get-then-save or get-then-delete. The three list queries build a Query with positional
 * placeholders and copy the results into a new ArrayList. Lookups by id return null or false when
 * no row has that id, while list methods return an empty list when nothing matches. The injected
 * ActiveObjects instance is the only state, and every method uses it.
 */
package com.zalviria.synapse.core.filter.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapse.core.ao.CommonFilter;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.manager.SynapseFilterManager;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.log4j.Logger;

public class DefaultSynapseFilterManager implements SynapseFilterManager{
	private static final Logger log = Logger.getLogger(DefaultSynapseFilterManager.class);
	private final ActiveObjects activeObjects;

	public DefaultSynapseFilterManager(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	@Override
	public SynapseFilterOutputBean addFilter(Long user, Long projectId, String category, String moduleName,
			String filterType, String filterName, String filterQuery, boolean isDefault) {
		// The debug text is built only when debug logging is on, so normal runs skip the string
		// building.
		if (log.isDebugEnabled()) {
			log.debug("Creating Filter " + filterName);
			StringBuilder builder = new StringBuilder();
			builder.append("Tree name:");
			builder.append(moduleName);
			builder.append("Filter query:");
			builder.append(filterQuery);
			log.debug(builder.toString());
		}

		// The user id is written twice, as decimal text in USER and as a number in USER_ID, so
		// user 42 gives USER "42" and USER_ID 42, and a null user gives the text "null". Every
		// query in this class filters on USER_ID.
		CommonFilter synapseFilter = activeObjects.create(CommonFilter.class, 
				new DBParam("USER", String.valueOf(user)),
				new DBParam("USER_ID", user),
				new DBParam("PROJECT_ID", projectId),
				new DBParam("FILTER_NAME", filterName),
				new DBParam("FILTER_CATEGORY", category),
				new DBParam("MODULE_NAME", moduleName),
				new DBParam("FILTER_TYPE", filterType),
				new DBParam("FILTER_QUERY", filterQuery),
				new DBParam("DEFAULT", isDefault)
				);

		if (synapseFilter != null) {			
			log.info(filterName + " filter is successfully created.");
			return new SynapseFilterOutputBean(synapseFilter);
		} else {
			log.info(filterName + " filter creation failed.");
			return null;
		}
	}

	@Override
	public SynapseFilterOutputBean updateFilter(Integer filterId, String filterName, String filterQuery, boolean isDefault) {
		// Only the name, query and default flag are replaced, and user, project, category, module
		// and type keep their values from creation. The arguments are passed to the setters as
		// given, so callers must supply the final values.
		CommonFilter synapseFilter = activeObjects.get(CommonFilter.class, filterId);
		if (synapseFilter != null) {
			synapseFilter.setFilterName(filterName);
			synapseFilter.setFilterQuery(filterQuery);
			synapseFilter.setDefault(isDefault);
			// ActiveObjects setters change the entity in memory, and save() is what writes those
			// changes to the row.
			synapseFilter.save();
			return new SynapseFilterOutputBean(synapseFilter);
		} else {
			return null;
		}
	}

	@Override
	public boolean deleteFilter(Integer filterId) {
		CommonFilter synapseFilter = activeObjects.get(CommonFilter.class, filterId);
		if (synapseFilter != null) {
			// delete takes an array of entities, so the single row is wrapped in a one-element
			// array.
			activeObjects.delete(new RawEntity[]{synapseFilter});
			return true;
		} else {
			return false;
		}
	}

	@Override
	public List<SynapseFilterOutputBean> getFilters(Long userId, Long projectId, String moduleName) {
		// All three columns must match exactly, and names sort descending, so "b" is listed before
		// "a".
		CommonFilter[] synapseFilters = activeObjects.find(CommonFilter.class, Query.select()
				.where("USER_ID = ? AND PROJECT_ID = ? AND MODULE_NAME = ?", userId, projectId, moduleName)
				.order("FILTER_NAME DESC"));
		List<SynapseFilterOutputBean> filters = new ArrayList<SynapseFilterOutputBean>();
		if (synapseFilters != null && synapseFilters.length > 0) {
			for (CommonFilter synapseFilter : synapseFilters) {
				SynapseFilterOutputBean filter = new SynapseFilterOutputBean(synapseFilter);
				filters.add(filter);
			}
		}
		return filters;
	}
	
	@Override
	public List<SynapseFilterOutputBean> getFilters(Long userId) {
		CommonFilter[] synapseFilters = activeObjects.find(CommonFilter.class, 
				Query.select()
				.where("USER_ID = ?", userId)
				.order("FILTER_NAME DESC"));
		List<SynapseFilterOutputBean> filters = new ArrayList<SynapseFilterOutputBean>();
		if (synapseFilters != null && synapseFilters.length > 0) {
			for (CommonFilter synapseFilter : synapseFilters) {
				SynapseFilterOutputBean filter = new SynapseFilterOutputBean(synapseFilter);
				filters.add(filter);
			}
		}
		return filters;
	}

	@Override
	public SynapseFilterOutputBean getFilter(Integer filterId) {
		CommonFilter synapseFilter = activeObjects.get(CommonFilter.class, filterId);
		if (synapseFilter != null) {
			return new SynapseFilterOutputBean(synapseFilter);
		} 
		return null;
	}
	
	@Override
	public List<SynapseFilterOutputBean> getFiltersForSubscription(Long userId) {
		// Only rows whose category is exactly "report" are returned, and they sort ascending by
		// name, unlike the descending order of the other two list queries.
		CommonFilter[] synapseFilters = activeObjects.find(CommonFilter.class, 
				Query.select()
				.where("USER_ID = ? AND FILTER_CATEGORY = ?", userId, "report")
				.order("FILTER_NAME ASC"));
		List<SynapseFilterOutputBean> filters = new ArrayList<SynapseFilterOutputBean>();
		if (synapseFilters != null && synapseFilters.length > 0) {
			for (CommonFilter synapseFilter : synapseFilters) {
				SynapseFilterOutputBean filter = new SynapseFilterOutputBean(synapseFilter);
				filters.add(filter);
			}
		}
		return filters;
	}
}
