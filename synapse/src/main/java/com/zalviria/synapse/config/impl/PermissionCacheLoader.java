/*
 * Fills the permission cache. When the cache misses a SynapsePermission, it calls load, which
 * fetches that permission's configuration from ConfigService and hands it back to be stored.
 */
package com.zalviria.synapse.config.impl;

import com.atlassian.cache.CacheLoader;
import com.zalviria.synapse.bean.PermissionConfigBean;
import com.zalviria.synapse.core.constant.SynapsePermission;
import com.zalviria.synapse.service.ConfigService;

import org.apache.log4j.Logger;

/*
 * 
 * Permission cache loader
 */
public class PermissionCacheLoader implements
		CacheLoader<SynapsePermission, PermissionConfigBean> {

	private final ConfigService configService;
	private static final Logger log = Logger.getLogger(PermissionCacheLoader.class);

	public PermissionCacheLoader(ConfigService configService) {
		this.configService = configService;
	}

	/**
	 * Service exceptions are not caught here and pass straight out of load.
	 */
	@Override
	public PermissionConfigBean load(SynapsePermission permission) {
		log.debug("Loading permission to cache :" + permission);
		return configService.getPermissionConfig(permission);
	}

}
