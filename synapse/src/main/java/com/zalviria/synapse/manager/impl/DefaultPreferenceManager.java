/*
 * Keeps each user's display preferences per module: one CustomDisplay row, found by user id and
 * module, owns CustomDisplayPref rows that each name one field and carry a SEQUENCE value from
 * SequenceManager. savePreference creates that row or rewrites its field list, and
 * reorderPreference moves one field relative to another through SequenceManager. The read methods
 * wrap CustomDisplay rows in PreferenceOutputBean. A save, and a reorder that finds its record,
 * both flush the SynapseConfig config cache afterwards so cached copies are rebuilt from the
 * stored rows.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.ao.CustomDisplay;
import com.zalviria.synapse.ao.CustomDisplayPref;
import com.zalviria.synapse.bean.PreferenceBean;
import com.zalviria.synapse.bean.PreferenceOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.manager.PreferenceManager;
import com.zalviria.synapse.manager.SequenceManager;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class DefaultPreferenceManager implements PreferenceManager {

	private ActiveObjects activeObjects;
	private SequenceManager sequenceManager;
	private static final Logger log = Logger.getLogger(DefaultPreferenceManager.class);

	public DefaultPreferenceManager(ActiveObjects activeObjects, SequenceManager sequenceManager) {
		this.activeObjects= activeObjects;
		this.sequenceManager = sequenceManager;
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapse.manager.PreferenceManager#savePreference(com.zalviria.synapse.bean.PreferenceBean)
	 */
	@Override
	public String savePreference(PreferenceBean preferenceBean) {
		final String userKey = preferenceBean.getUserName();
		// Starts at 0 so an unknown user key is still stored and looked up under USER_ID 0 instead
		// of null; because of this, getPreferenceEntity's module-only branch is never reached from
		// here.
		Long userId = 0L;
		log.debug("user : " + userKey); 
		final ApplicationUser applicationUser = ComponentAccessor.getUserManager().getUserByKey(userKey);
		if(applicationUser != null){
			 userId = applicationUser.getId();
		}
		log.debug("user :appl " + userKey);
		// When several displays match, the one with the lowest ID is used.
		CustomDisplay customDisplay = getPreferenceEntity(userId, preferenceBean.getModule());
		if(customDisplay == null) {
			// USER keeps the raw key while USER_ID keeps the resolved id; each field is then added
			// with SEQ_BALANCER 1 and a sequence requested within this display, one call per
			// field, in list order.
			customDisplay = activeObjects.create(CustomDisplay.class,
					new DBParam("MODULE", preferenceBean.getModule()),
					new DBParam("USER", userKey),
					new DBParam("USER_ID", userId));
			if(customDisplay != null && preferenceBean.getFields() != null) {
				for(String field : preferenceBean.getFields()){
					activeObjects.create(CustomDisplayPref.class,
							new DBParam("CUSTOM_DISPLAY_ID", customDisplay.getID()),
							new DBParam("FIELD", field),
							new DBParam("SEQ_BALANCER", 1),
							new DBParam("SEQUENCE", sequenceManager.getNextSequence(CustomDisplayPref.class, 
									new DBParam("CUSTOM_DISPLAY_ID", customDisplay.getID()))));
				}
			}
		} else {
			// Drop existing entries that are being removed or re-added; re-added ones go to the end of the sequence
			final CustomDisplayPref[] customDisplayPrefs = customDisplay.getField();
			// Deletes every stored field named in either fields or fieldsToRemove, and leaves
			// fields named in neither with their row and sequence. Example: stored a, b, c with
			// fields [b] and fieldsToRemove [c] leaves only a, and b is re-created by the next
			// loop.
			for (CustomDisplayPref customDisplayPref : customDisplayPrefs) {
				log.debug("preferenceBean.getFields() : " + preferenceBean.getFields());
				log.debug("preferenceBean.getFieldsToremove() : " + preferenceBean.getFieldsToRemove());
				log.debug("customDisplayPref.getField() : " + customDisplayPref.getField());
				if((preferenceBean.getFields() != null && preferenceBean.getFields().contains(customDisplayPref.getField()))
					|| (preferenceBean.getFieldsToRemove() != null && preferenceBean.getFieldsToRemove().contains(customDisplayPref.getField()))){
						activeObjects.delete(customDisplayPref);
				}
			}
			// Runs after the deletions, so each re-added field gets a sequence requested from the
			// display's remaining rows and is placed after the fields that were kept.
			if(preferenceBean.getFields() != null){
				for(String field : preferenceBean.getFields()){
					activeObjects.create(CustomDisplayPref.class,
							new DBParam("CUSTOM_DISPLAY_ID", customDisplay.getID()),
							new DBParam("FIELD", field),
							new DBParam("SEQ_BALANCER", 1),
							new DBParam("SEQUENCE", sequenceManager.getNextSequence(CustomDisplayPref.class, 
									new DBParam("CUSTOM_DISPLAY_ID", customDisplay.getID()))));
				}
			}
		}
		flushSynapseCache();
		// The same constant is returned whether a display was created or updated.
		return "success";
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapse.manager.PreferenceManager#reorderPreference(java.lang.Integer, java.lang.Integer)
	 */
	@Override
	public void reorderPreference(Integer prefId, Integer referencePrefId) {
		log.debug("Reordering Preference with Id : " + prefId);
		CustomDisplayPref customDisplayPref = getPreference(prefId);
		if(customDisplayPref != null) {
			// Scoped by the owning display's id, so only the sequences of that display's fields
			// are changed.
			sequenceManager.updateSequence(CustomDisplayPref.class, new DBParam("CUSTOM_DISPLAY_ID", customDisplayPref.getCustomDisplay().getID()), prefId, referencePrefId);
			log.debug("Reordering successfully done!");
			// Only a reorder that found its record flushes the cache; a missing prefId just logs.
			flushSynapseCache();
		} else {
			log.debug("Record not found for the prefId : " + prefId);
		}
	}

	/**
	 * Retrieves the {@link CustomDisplayPref} for the given id.
	 * 
	 * @param prefId
	 */
	private CustomDisplayPref getPreference(Integer prefId) {
		return activeObjects.get(CustomDisplayPref.class, prefId);
	} 

	/* (non-Javadoc)
	 * @see com.zalviria.synapse.manager.PreferenceManager#getPreference(com.zalviria.synapse.bean.PreferenceBean)
	 */
	@Override
	public PreferenceOutputBean getPreference(PreferenceBean preferenceBean) {
		log.debug("in get preference manager");
		// Defaults to 0 as in savePreference, so both methods find the same row for an unknown
		// user key.
		Long userId = 0L;
		ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(preferenceBean.getUserName());
		if(user != null){
			userId = user.getId();
		} else {
		    user = ComponentAccessor.getUserManager().getUserByKey(preferenceBean.getUserName());
		    if(user != null) {
		        userId = user.getId();
		    }
		}
		final CustomDisplay customDisplay = getPreferenceEntity(userId, preferenceBean.getModule());
		if(customDisplay != null) {
			log.debug("customDisplay" + customDisplay);
			return new PreferenceOutputBean(customDisplay);
		}
		return null;
	}

	/**
	 * Retrieves the first {@link CustomDisplay} for the given user and module.
	 * 
	 * @param userId
	 * @param module
	 */
	private CustomDisplay getPreferenceEntity(Long userId, String module) {
		// A null userId matches the module across all users; the callers here always pass a value.
		Query query = null;
		if(userId == null){
			query = Query.select().where("MODULE = ?", module).order("ID ASC");
		} else {
			query = Query.select().where("USER_ID = ? AND MODULE = ?",userId, module).order("ID ASC");
		}
		final CustomDisplay[] customDisplays = activeObjects.find(CustomDisplay.class, query);
		if(customDisplays != null && customDisplays.length > 0) {
			return customDisplays[0];
		}
		return null;
	}
	
	@Override
	public List<PreferenceOutputBean> getPreferences(Long userId) {
		final List<PreferenceOutputBean> preferenceOutputBeans = new ArrayList<PreferenceOutputBean>();
		// Takes the numeric id directly, with no user lookup, and returns an empty list rather
		// than null when the user has no displays.
		final Query query = Query.select().where("USER_ID = ?", userId).order("ID ASC");
		final CustomDisplay[] customDisplays = activeObjects.find(CustomDisplay.class, query);
		log.debug("customDisplays : for user " + userId + customDisplays);
		if(customDisplays != null && customDisplays.length > 0) {
			for (CustomDisplay customDisplay : customDisplays) {
				preferenceOutputBeans.add(new PreferenceOutputBean(customDisplay));
			}
		}
		return preferenceOutputBeans;
	}

	
	/**
	 * Flush cache
	 * 
	 */
	private void flushSynapseCache() {
		// The SynapseConfig component is looked up on every call; when it is absent, only a debug
		// line is written and the cache is not flushed, though the data is already stored.
		final SynapseConfig synapseConfig = (SynapseConfig) ComponentAccessor
				.getOSGiComponentInstanceOfType(com.zalviria.synapse.core.config.SynapseConfig.class);
		if (synapseConfig != null) {
			log.debug("Flushing cache");
			synapseConfig.flushConfigCache();
		} else {
			log.debug("Unable to flush cache");
		}
	}
}
