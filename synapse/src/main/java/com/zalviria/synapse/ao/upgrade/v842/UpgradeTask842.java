/*
 * Removes duplicate Jira custom fields during the Active Objects upgrade to model version 842.
 * upgrade works out a display name and a type key for each of the plugin's fields and passes the
 * pair to findAndDeleteCustomField. That method scans every custom field Jira reports, keeps the
 * first field that matches both values and removes each later match. All of this goes through
 * Jira's CustomFieldManager, obtained from ComponentAccessor, rather than through Active Objects
 * entities.
 */
package com.zalviria.synapse.ao.upgrade.v842;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.zalviria.synapse.constant.SynapseCustomField;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UpgradeTask842 implements ActiveObjectsUpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask842.class);
	
	@Override
	public ModelVersion getModelVersion() {
		// Active Objects compares this version with the stored model version to decide whether
		// this upgrade runs.
		return ModelVersion.valueOf("842");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		log.debug("Upgrade Task 842 starts...");
		
		String fieldName =  SynapseCustomField.REQUIREMENT.getName();
		String fieldTypeKey = "com.zalviria.jira.plugin.synapse:requirementField";
		// When the constant's name is the same string as its key, the literal label is searched
		// for instead, because matching is done against each custom field's name.
		if(fieldName.equals(SynapseCustomField.REQUIREMENT.getKey()))
			fieldName = "Requirement";
		
		findAndDeleteCustomField(fieldName, fieldTypeKey);
		
		
		fieldName =  SynapseCustomField.TESTSUITE.getName();
		fieldTypeKey = "com.zalviria.jira.plugin.synapse:testSuiteField";
		if(fieldName.equals(SynapseCustomField.TESTSUITE.getKey()))
			fieldName = "Test Suite";
		
		findAndDeleteCustomField(fieldName, fieldTypeKey);
		
		fieldName =  SynapseCustomField.RUNSTATUS.getName();
		fieldTypeKey = "com.atlassian.jira.plugin.system.customfieldtypes:select";
		if(fieldName.equals(SynapseCustomField.RUNSTATUS.getKey()))
			fieldName = "Run Status";
									
		log.debug("Upgrade Task 842 ends...");								
	}
	
	private void findAndDeleteCustomField(String fieldName, String fieldTypeKey) {
		
		CustomFieldManager customFieldManager =  ComponentAccessor.getCustomFieldManager();
		List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
		
		log.debug("Available customFields : "+customFields);		
		List<CustomField>  customFieldToDelete = new ArrayList<CustomField>();

		/**
		 * The first matching custom field is kept; only further duplicates
		 * with the same name and type are selected for deletion.
		 */
		int counter = 0;
		if(customFields != null && customFields.size() > 0)
		{
			for(CustomField field : customFields)
			{
				// Both name and type key must match exactly and case-sensitively, so a field with
				// the same name but a different type is never counted or removed.
				if(field.getName().equals(fieldName)  && field.getCustomFieldType().getKey().equals(fieldTypeKey))
				{
					log.debug("Found the custom field used for synapse: "+field.getName());
					// With three matching fields, counter reads 0, 1 and 2 at this check, so the
					// second and third are queued and the first is left in place.
					if(counter != 0)
					{
						customFieldToDelete.add(field);
						log.debug("Selected custom field to delete : "+field.getName());						
					}
					counter++;
				}
			}
		}
		
		
		if(customFieldToDelete.size() > 0)
		{			
			// No field is removed until the scan has finished. A RemoveException on one field is
			// logged, and the loop goes on with the rest.
			for(CustomField customField : customFieldToDelete)
			{
				try {
					customFieldManager.removeCustomField(customField);					
					log.debug("Removed custom field : "+customField.getName());
				} catch (RemoveException e) {
					log.error("Could not remove custom field : "+customField.getName(), e);
				}
			}
			
		}
		
	}

}
