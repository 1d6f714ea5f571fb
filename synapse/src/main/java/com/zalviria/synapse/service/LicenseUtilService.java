package com.zalviria.synapse.service;

/**
 * Takes no user argument. Per its own doc, the answer is for the current user.
 */
public interface LicenseUtilService {
		
	/**
	 * This method will return whether plugin has a valid License or not for the current user
	 * @return
	 */
	boolean hasValidLicense();
}
