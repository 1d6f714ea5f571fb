package com.zalviria.synapse.service;

import com.zalviria.synapse.core.exception.InvalidDataException;

/**
 * Maps a type string to an IntegrationService, for example a Bamboo or Jenkins service.
 */
public interface IntegrationServiceFactory {

	/**
	 * 
	 * @param type of the service that is required
	 * 
	 * @return Integration Service which can authenticate with the application and 
	 *         trigger build or process result 
	 * @throws InvalidDataException 
	 */
	public IntegrationService getService(String type) throws InvalidDataException;
}
