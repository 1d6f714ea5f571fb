/*
 * Resolves a configuration key for the string cache by asking ConfigService for its mapping. When
 * no mapping exists, the key itself is returned, so an unknown key is cached as its own text
 * rather than as null.
 */
package com.zalviria.synapse.config.impl;

import com.atlassian.cache.CacheLoader;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.service.ConfigService;

/*
 * Configuration cache loader
 */
public class SynapseCacheLoader implements CacheLoader<String, String> {

	private ConfigService configService;

	public SynapseCacheLoader(ConfigService configService) {
		this.configService = configService;
	}

	@Override
	public String load(String key) {
		ConfigMapOutputBean configMapBean = configService.getConfigMapping(key);
		if (configMapBean != null) {
			return configMapBean.getValue();
		} else {
			return key;	
		}
	}

}
