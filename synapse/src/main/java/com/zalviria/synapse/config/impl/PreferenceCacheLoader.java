/*
 * Builds one user's display preferences for the preference cache. The service's preference records
 * for the user become a map from module to that module's field preferences. Each output bean is
 * copied field by field into a CustomDisplayPrefBean. On InvalidDataException the error is logged
 * and whatever map was built so far is returned, so the cache receives a map instead of an
 * exception.
 */
package com.zalviria.synapse.config.impl;

import com.atlassian.cache.CacheLoader;
import com.zalviria.synapse.bean.CustomDisplayPrefBean;
import com.zalviria.synapse.bean.CustomDisplayPrefOutputBean;
import com.zalviria.synapse.bean.PreferenceOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.PreferenceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * 
 * Preference cache loader.
 * 
 */
public class PreferenceCacheLoader implements CacheLoader<String, Map<String, List<CustomDisplayPrefBean>>> {

	private PreferenceService preferenceService;
	private static final Logger log = Logger.getLogger(PreferenceCacheLoader.class);

	public PreferenceCacheLoader(PreferenceService preferenceService) {
		this.preferenceService = preferenceService;
	}

	@Override
	public Map<String, List<CustomDisplayPrefBean>> load(String user) {

		log.debug("user key :" + user);
		// Created before the try so that a map, possibly empty, is always returned even when the
		// service throws.
		Map<String, List<CustomDisplayPrefBean>> moduleToFieldsPrefMap = new HashMap<String, List<CustomDisplayPrefBean>>();
		try {
			List<PreferenceOutputBean> preferenceOutputBeans =	preferenceService.getPreferences(user);
			for(PreferenceOutputBean preferenceOutputBean : preferenceOutputBeans){
				List<CustomDisplayPrefOutputBean> displayPrefOutputBeans = preferenceOutputBean.getFields();
				// Fields keep the order of the service's list; the sequence is copied but nothing
				// is sorted by it.
				List<CustomDisplayPrefBean> fieldIds = new ArrayList<CustomDisplayPrefBean>();
				for(CustomDisplayPrefOutputBean customDisplayPrefOutputBean : displayPrefOutputBeans){
					log.debug("customDisplayPrefOutputBean field name :"+customDisplayPrefOutputBean.getFieldName());
					log.debug("customDisplayPrefOutputBean sequence :"+customDisplayPrefOutputBean.getSequence());
					CustomDisplayPrefBean customDisplayPrefBean = new CustomDisplayPrefBean();
					customDisplayPrefBean.setField(customDisplayPrefOutputBean.getFieldName());
					customDisplayPrefBean.setCustomDisplayId(customDisplayPrefOutputBean.getCustomDisplayId());
					customDisplayPrefBean.setId(customDisplayPrefOutputBean.getId());
					customDisplayPrefBean.setSequence(customDisplayPrefOutputBean.getSequence());
					fieldIds.add(customDisplayPrefBean);
				}
				// If two records share a module, the later record's list replaces the earlier one
				// under that key.
				moduleToFieldsPrefMap.put(preferenceOutputBean.getModule(), fieldIds);
			}
			log.debug("moduleToFieldsPrefMap :" + moduleToFieldsPrefMap);
		} catch (InvalidDataException e) {
			log.error("PreferenceCacheLoader : load " + e.getMessage(), e);
		}
		return moduleToFieldsPrefMap;
	}

}
