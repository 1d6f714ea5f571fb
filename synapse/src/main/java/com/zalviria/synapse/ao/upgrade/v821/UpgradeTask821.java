/*
 * Removes duplicate Jira custom fields during the Active Objects upgrade to model version 821. It
 * reads every custom field and counts one as a match only when both its name and its field type's
 * name equal the resolved field name. The first match in list order is kept and each later match
 * is removed through CustomFieldManager.
 */
package com.zalviria.synapse.ao.upgrade.v821;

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

public class UpgradeTask821 implements ActiveObjectsUpgradeTask{

    private static final Logger log = Logger.getLogger(UpgradeTask821.class);
    
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("821");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.debug("Upgrade Task 821 starts...");
        
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
        
        log.debug("Available customFields : "+customFields);
        
        String fieldName = SynapseCustomField.TESTSTEP.getName(); 
        
        // When the constant's name equals its key, the literal "Test Step" is used as the match
        // name instead.
        if(fieldName.equals(SynapseCustomField.TESTSTEP.getKey())){
            fieldName = "Test Step";
        }
        
        // Fields to remove are only collected during the scan, so removal starts after iteration
        // over the returned list has finished.
        List<CustomField> customFieldToDelete = new ArrayList<CustomField>();
        // Counts matches seen so far; with three matches, the first is kept at counter 0 and the
        // second and third are queued for removal.
        int counter = 0;
        
        if(customFields != null && customFields.size() > 0){
             for(CustomField field : customFields){
                 
                 // A field with the right name but a different type name, or the reverse, is left
                 // alone.
                 if(field.getName().equals(fieldName) && field.getCustomFieldType().getName().equals(fieldName)){
                     log.debug("Found the custom field used for synapse: "+field.getName());
                     
                     // the first matching field is kept, later duplicates are removed
                     if(counter != 0){
                         customFieldToDelete.add(field);
                         log.debug("Selected custom field to delete : "+field.getName());
                     }
                     counter++;
                 }
             } 
        }
        
        if(customFieldToDelete.size() > 0){
            for(CustomField customField : customFieldToDelete){
                // If one removal fails, the error is logged and the loop goes on to the
                // remaining duplicates.
                try {
                    customFieldManager.removeCustomField(customField);
                    log.debug("Removed custom field : "+customField.getName());
                } catch (RemoveException e) {
                   log.error("Could not remove custom field : "+customField.getName(), e);
                }
            }
        }
        log.debug("Upgrade Task 821 ends...");
   }

}
