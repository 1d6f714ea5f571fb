/*
 * Declares storage-level operations on saved filters, keyed by numeric user and project ids:
 * creating, updating and deleting a filter, looking one up by filter id, and listing filters by
 * user, by user with project and module, or for subscriptions.
 */
package com.zalviria.synapse.core.filter.manager;

import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;

import java.util.List;

public interface SynapseFilterManager {

	public SynapseFilterOutputBean addFilter(Long user, Long projectId, String category, String moduleName,
			String filterType, String filterName, String filterQuery, boolean isDefault);

	public SynapseFilterOutputBean updateFilter(Integer filterId, String filterName, String filterQuery, boolean isDefault);

	public boolean deleteFilter(Integer filterId);

	public List<SynapseFilterOutputBean> getFilters(Long user, Long projectId, String moduleName);
	
	public List<SynapseFilterOutputBean> getFilters(Long userId);

	public SynapseFilterOutputBean getFilter(Integer filterId);

	public List<SynapseFilterOutputBean> getFiltersForSubscription(Long userId);

}
