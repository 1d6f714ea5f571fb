package com.zalviria.synapse.manager;

import com.zalviria.synapse.bean.PreferenceBean;
import com.zalviria.synapse.bean.PreferenceOutputBean;

import java.util.List;

public interface PreferenceManager {
	public String savePreference(PreferenceBean bean);
	public PreferenceOutputBean getPreference(PreferenceBean bean);
	public List<PreferenceOutputBean> getPreferences(Long projectID);
	/**
	 * The new index comes first, then the old one.
	 */
	public void reorderPreference(Integer newIndex, Integer oldIndex);
}
