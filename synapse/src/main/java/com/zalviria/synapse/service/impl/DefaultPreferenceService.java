/*
 * Validates preference requests and then hands them to the preference manager. Saving needs a
 * bean, a module, and at least one of the fields or fields-to-remove lists. Lookup maps a user key
 * to a numeric user id, with the literal key "Application" mapped to id 0. Reordering needs a
 * preference id, and bad input raises InvalidDataException with a localized message.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.PreferenceBean;
import com.zalviria.synapse.bean.PreferenceOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PreferenceManager;
import com.zalviria.synapse.service.PreferenceService;
import com.opensymphony.workflow.InvalidActionException;

import java.util.List;

import org.apache.log4j.Logger;

public class DefaultPreferenceService  implements PreferenceService {
	
	private PreferenceManager preferenceManager;
	private final I18nHelper i18n;
	private static final Logger log = Logger.getLogger(DefaultPreferenceService.class); 
	
	public DefaultPreferenceService(PreferenceManager preferenceManager, I18nHelper i18n){
		this.preferenceManager = preferenceManager;
		this.i18n = i18n;
	}

	public String savePreference(PreferenceBean preference) throws InvalidDataException
	{
		if(preference == null)
		{
			throw new InvalidDataException(this.i18n.getText("errormessage.preference.validation.no.input"));
		}
		else
			if(preference.getModule() == null)
			{
				throw new InvalidDataException(this.i18n.getText("errormessage.preference.validation.no.module"));
			}
			else
				if(preference.getFields() == null && preference.getFieldsToRemove() == null)
				{
					throw new InvalidDataException(this.i18n.getText("errormessage.preference.validation.no.fields"));
				}
		return this.preferenceManager.savePreference(preference);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalviria.synapse.service.PreferenceService#getPreferences(java.lang.String)
	 */
	public List<PreferenceOutputBean> getPreferences(String userKey) throws InvalidDataException{	
		log.debug("in get preference service");
		if(userKey == null){
			throw new InvalidDataException(this.i18n.getText("errormessage.preference.validation.no.input"));
		}
		// The reserved key "Application" selects preferences stored under id 0 instead of a user's
		// id, and it is checked before the user lookup.
		if("Application".equals(userKey))
		{
			return this.preferenceManager.getPreferences(0l);
		}
		ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userKey);

		// An unknown user key raises InvalidActionException, a different type from the
		// InvalidDataException used for a null key.
		if(user == null)
		{
			throw new InvalidActionException(i18n.getText("synapse.validation.invalid.input"));
		}
		return this.preferenceManager.getPreferences(user.getId()); 
	}
	
	public void reorderPreference(Integer prefId, Integer referencePrefId) throws InvalidDataException {
		log.debug("reorderPreference service");
		// Only prefId is required; referencePrefId is passed on as given, null included.
		if(prefId != null)
			this.preferenceManager.reorderPreference(prefId, referencePrefId);
		else 
			throw new InvalidDataException( this.i18n.getText("Preference id is required"));
	}
}
