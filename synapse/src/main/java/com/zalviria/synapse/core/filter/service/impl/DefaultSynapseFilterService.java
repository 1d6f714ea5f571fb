/*
 * Sits between callers and SynapseFilterManager, parsing String user ids with Long.valueOf and
 * otherwise forwarding most calls unchanged. updateFilter first loads the stored filter so that
 * blank arguments keep their stored values. getFiltersForSubscription narrows the manager's
 * report-category list to filters whose module maps to one of the report constants listed in its
 * switch. The manager delegate is the only state.
 */
package com.zalviria.synapse.core.filter.service.impl;

import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.manager.SynapseFilterManager;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DefaultSynapseFilterService implements SynapseFilterService {
	private final SynapseFilterManager synapseFilterManager;

	public DefaultSynapseFilterService(SynapseFilterManager synapseFilterManager) {
		this.synapseFilterManager = synapseFilterManager;
	}

	@Override
	public SynapseFilterOutputBean addFilter(String user, Long projectId, String category, String moduleName,
			String filterType, String filterName, String filterQuery, boolean isDefault) throws InvalidDataException {
		// Long.valueOf throws NumberFormatException for a null or non-numeric user such as "abc",
		// and this method does not catch it.
		return synapseFilterManager.addFilter(Long.valueOf(user), projectId, category, moduleName, filterType, filterName, filterQuery, isDefault);
	}

	@Override
	public SynapseFilterOutputBean updateFilter(Integer filterId, String filterName, String filterQuery,
			String isDefault) throws InvalidDataException {
		// An id of zero or less skips the lookup and returns null, as does an id with no stored
		// filter. A null filterId throws NullPointerException when it is unboxed for this
		// comparison.
		if (filterId > 0) {
			SynapseFilterOutputBean synapseFilterOutputBean = synapseFilterManager.getFilter(filterId);
			if (synapseFilterOutputBean != null) {
				if(StringUtils.isBlank(filterName)) {
					filterName = synapseFilterOutputBean.getFilterName();
				}

				if(StringUtils.isBlank(filterQuery)) {
					filterQuery = synapseFilterOutputBean.getFilterQuery();
				}

				boolean defaultOption = false;
				// A blank flag keeps the stored value. Otherwise parseBoolean returns true only
				// for "true" in any letter case, so "yes" or "1" stores false.
				if(StringUtils.isBlank(isDefault)) {
					defaultOption = synapseFilterOutputBean.isDefault();
				} else {
					defaultOption = Boolean.parseBoolean(isDefault);
				}
				return synapseFilterManager.updateFilter(filterId, filterName, filterQuery, defaultOption);
			}
		}
		return null;
	}

	@Override
	public boolean deleteFilter(Integer filterId) throws InvalidDataException {
		return synapseFilterManager.deleteFilter(filterId);
	}

	@Override
	public List<SynapseFilterOutputBean> getFilters(String userId, Long projectId, String moduleName) throws InvalidDataException {
		return synapseFilterManager.getFilters(Long.valueOf(userId), projectId, moduleName);
	}

	@Override
	public List<SynapseFilterOutputBean> getFilters(String user) throws InvalidDataException {
		return synapseFilterManager.getFilters(Long.valueOf(user));
	}

	@Override
	public SynapseFilterOutputBean getFilter(Integer filterId) throws InvalidDataException {
		return synapseFilterManager.getFilter(filterId);
	}
	
	@Override
	public List<SynapseFilterOutputBean> getFiltersForSubscription(String user) throws InvalidDataException {
		// The manager has already limited this list to the user's filters in category "report".
		List<SynapseFilterOutputBean> filters = synapseFilterManager.getFiltersForSubscription(Long.valueOf(user));
		List<SynapseFilterOutputBean> eligibleFilters = new ArrayList<SynapseFilterOutputBean>();

		if (filters != null & filters.size() > 0) {
			for (SynapseFilterOutputBean filter : filters) {
				// A module name that getEnum maps to null causes that filter to be skipped.
				SynapseFilterModuleEnum moduleEnum = SynapseFilterModuleEnum.getEnum(filter.getModuleName());
				if (moduleEnum == null) {
					continue;
				}
				switch (moduleEnum) {
				case TEST_PLAN_REPORT :
				case TEST_CYCLE_REPORT :
				case ADHOC_RUN_REPORT : 
				case MODULE_REQ_BASED_REPORT :
				case MODULE_TEST_EXEC_BASED_REPORT :
				case MODULE_EXEC_DATE_WISE_REPORT :
				case MODULE_DEFECT_MATRIX_REPORT :
				// The listed constants fall through to this single add. Any other constant reaches
				// default and is left out.
				case MODULE_TEST_SUITE_REPORT : eligibleFilters.add(filter);
				break;
				default:
				break;
				}
			}
		}
		return eligibleFilters;
	}
}
