/*
 * Exposes a CustomDisplay entity's user, user id, module and its field preferences, the latter
 * sorted and wrapped one by one in CustomDisplayPrefOutputBean. Only getFields tolerates a missing
 * entity.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.CustomDisplay;
import com.zalviria.synapse.ao.CustomDisplayPref;
import com.zalviria.synapse.util.comparator.SequenceEntityComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferenceOutputBean {

	private CustomDisplay customDisplayAO;
	public PreferenceOutputBean(CustomDisplay customDisplayAO){
		this.customDisplayAO = customDisplayAO;
	}
	
	public List<CustomDisplayPrefOutputBean> getFields(){
		
		List<CustomDisplayPrefOutputBean> fields = new ArrayList<CustomDisplayPrefOutputBean>();
		// A null entity yields an empty list here, but getUser, getUserId and getModule would
		// throw NullPointerException in that case.
		if(customDisplayAO != null){
			CustomDisplayPref[] customDisplayPrefs = customDisplayAO.getField();
			// The array returned by getField is sorted in place by SequenceEntityComparator, so
			// the output list follows that comparator's order.
			Arrays.sort(customDisplayPrefs, new SequenceEntityComparator());
			for(CustomDisplayPref customDisplayPref: customDisplayPrefs)
				fields.add(new CustomDisplayPrefOutputBean(customDisplayPref));
		}
		return fields;
	}
	
	@Deprecated
	public String getUser(){
		return customDisplayAO.getUser();
	}
	
    public Long getUserId(){
		return customDisplayAO.getUserId();
	}
	
	public String getModule(){
		return customDisplayAO.getModule();
	}
}
