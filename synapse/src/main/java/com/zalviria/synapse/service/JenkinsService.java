/*
 * Extends IntegrationService and declares no members of its own.
 */
package com.zalviria.synapse.service;

public interface JenkinsService extends IntegrationService {
	
}
