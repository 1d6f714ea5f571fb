package com.zalviria.synapse.manager;

import com.zalviria.synapse.bean.PreferenceBean;
import com.zalviria.synapse.bean.PreferenceOutputBean;

import java.util.List;

public interface PreferenceManager {
	public String savePreference(PreferenceBean bean);
	public PreferenceOutputBean getPreference(PreferenceBean bean);
	public List<PreferenceOutputBean> getPreferences(Long userId);
	/**
	 * The preference to move comes first, then the one it is placed after.
	 */
	public void reorderPreference(Integer prefId, Integer referencePrefId);
}
