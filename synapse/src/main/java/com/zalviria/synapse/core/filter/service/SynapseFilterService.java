/*
 * Declares the caller-facing filter operations, where the user arrives as a String id rather than
 * a Long and every method may throw InvalidDataException, leaving implementations to convert
 * values before they reach storage.
 */
package com.zalviria.synapse.core.filter.service;

import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;

import java.util.List;

public interface SynapseFilterService {

	public SynapseFilterOutputBean addFilter(String user, Long projectId, String category, String moduleName,
			String filterType, String filterName, String filterQuery, boolean isDefault) throws InvalidDataException;

	/**
	 * The default flag comes in as a String rather than a boolean, so a caller can leave it blank.
	 */
	public SynapseFilterOutputBean updateFilter(Integer filterId, String filterName, String filterQuery, String isDefault)
			throws InvalidDataException;

	public boolean deleteFilter(Integer filterId) throws InvalidDataException;

	public List<SynapseFilterOutputBean> getFilters(String user, Long projectId, String moduleName) throws InvalidDataException;
	
	public List<SynapseFilterOutputBean> getFilters(String user) throws InvalidDataException;

	public SynapseFilterOutputBean getFilter(Integer filterId) throws InvalidDataException;
	
	public List<SynapseFilterOutputBean> getFiltersForSubscription(String user) throws InvalidDataException;

}
