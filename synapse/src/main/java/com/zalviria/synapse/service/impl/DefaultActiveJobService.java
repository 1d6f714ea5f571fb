/*
 * Checks job keys and passes job-status operations on to an ActiveJobManager given in the
 * constructor. Every method throws InvalidDataException for a null, empty or whitespace-only key
 * before any manager call. A valid key sends the arguments on unchanged and returns the manager's
 * result. The manager reference is the only state.
 */
package com.zalviria.synapse.service.impl;

import com.zalviria.synapse.bean.ActiveJobInputBean;
import com.zalviria.synapse.bean.ActiveJobOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.ActiveJobManager;
import com.zalviria.synapse.service.ActiveJobService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DefaultActiveJobService implements ActiveJobService {
	private static final Logger log = Logger.getLogger(DefaultActiveJobService.class);
	
	/**
	 * Set once by the constructor and used by every method; all storage and lookup of keys happens
	 * in the manager.
	 */
	private ActiveJobManager synapseStatusManager;
	
	public DefaultActiveJobService(final ActiveJobManager synapseStatusManager) {
		this.synapseStatusManager = synapseStatusManager;
	}

	@Override
    public boolean isKeyAlreadyInProcess(String key) throws InvalidDataException {
		if (StringUtils.isNotBlank(key)) {
			return synapseStatusManager.isKeyAlreadyInProcess(key);
		} else {
			throw new InvalidDataException("Key is Mandatory");
		}
    }

	@Override
    public ActiveJobOutputBean getJobDetails(String key) throws InvalidDataException {
		if (StringUtils.isNotBlank(key)) {
			return synapseStatusManager.getJobDetails(key);
		} else {
			throw new InvalidDataException("Key is Mandatory");
		}
    }

	@Override
    public void updateValueForGivenKey(String key, String value) throws InvalidDataException {
		// Logging runs before the key check, so a blank key is logged before the exception is
		// thrown; the value is never checked.
		log.info("Updating job key " + key + " with value " + value);
		if (StringUtils.isNotBlank(key)) {
			synapseStatusManager.updateValueForGivenKey(key, value);
		} 
		else {
			throw new InvalidDataException("Key is Mandatory");
		}
    }

	@Override
    public void createKey(String key, String url) throws InvalidDataException {
		log.info("Creating job key " + key + " with url " + url);
		if (StringUtils.isNotBlank(key)) {
			// Only the key is checked, so the url reaches the manager as given.
			synapseStatusManager.createKey(key, url);
		} 
		else {
			throw new InvalidDataException("Key is Mandatory");
		}
    }

	@Override
    public void deleteKey(String key) throws InvalidDataException {
		log.info("Deleting job key " + key);
		if (StringUtils.isNotBlank(key)) {
			synapseStatusManager.deleteKey(key);
		} 
		else {
			throw new InvalidDataException("Key is Mandatory");
		}
    }

	@Override
    public void updateActiveJobBean(ActiveJobInputBean bean) throws InvalidDataException {
		// The key is read from the bean, so a bean whose key is "  " is rejected like a blank key
		// parameter.
		if (StringUtils.isNotBlank(bean.getKey())) {
			synapseStatusManager.updateActiveJobBean(bean);
		} 
		else {
			throw new InvalidDataException("Key is Mandatory");
		}
    }
}
