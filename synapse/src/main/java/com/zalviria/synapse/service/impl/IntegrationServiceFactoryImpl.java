/*
 * Picks one of the two injected integration services from an application-type string and returns
 * it. Only the exact, case-sensitive values "Bamboo" and "Jenkins" match. Any other value, null
 * included, raises InvalidDataException with a localized message that carries the rejected type.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.BambooService;
import com.zalviria.synapse.service.IntegrationService;
import com.zalviria.synapse.service.IntegrationServiceFactory;
import com.zalviria.synapse.service.JenkinsService;

import org.apache.log4j.Logger;

public class IntegrationServiceFactoryImpl implements IntegrationServiceFactory {
	
	private static final Logger log = Logger.getLogger(IntegrationServiceFactoryImpl.class);

	private final BambooService bambooService;
	private final JenkinsService jenkinsService;
	private final I18nHelper i18n;
	
	public IntegrationServiceFactoryImpl (BambooService bambooService, JenkinsService jenkinsService, I18nHelper i18n){
		this.bambooService = bambooService;
		this.jenkinsService = jenkinsService;
		this.i18n = i18n;
		
	}
	@Override
	public IntegrationService getService(String appType) throws InvalidDataException {
		log.debug("Retrieving service from factory for appType:" + appType);  
		// The constant is the receiver of equals, so a null appType is treated as unmatched rather
		// than causing a NullPointerException.
		if("Bamboo".equals(appType)){
			log.debug("Returning :" + bambooService);
			return bambooService;
		}else if("Jenkins".equals(appType)){
			log.debug("Returning :" + jenkinsService);
			return jenkinsService;
		}	
		// The rejected appType is passed as the message argument, so the caller sees which value
		// failed.
		throw new InvalidDataException(i18n.getText("synapse.integration.validation.invalid.app", appType));
	}

}
