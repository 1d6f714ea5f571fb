/*
 * Manages user preferences. Saving one returns a String, listing is scoped to a user key, and
 * reorder moves one preference relative to a destination preference, both identified by Integer
 * id.
 */
package com.zalviria.synapse.service;

import com.zalviria.synapse.bean.PreferenceBean;
import com.zalviria.synapse.bean.PreferenceOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;

import java.util.List;

public interface PreferenceService {

	public String savePreference(PreferenceBean inputBuilder) throws InvalidDataException;
	
	public List<PreferenceOutputBean> getPreferences(String userKey) throws InvalidDataException;

	public void reorderPreference(Integer preferenceId, Integer destinationPreferenceId) throws InvalidDataException;
}
