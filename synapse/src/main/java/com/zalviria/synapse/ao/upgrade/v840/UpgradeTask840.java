/*
 * Brings stored data to model version 840 in steps that upgrade runs in order. It migrates the
 * TestStep, TestCaseDetails and v820 Permission tables, then points each test step at a
 * TestCaseDetails row for its test case id. It then adds a browse-panel permission row for anyone
 * and removes custom fields of the plugin's test step field type. Step linking relies on the
 * migration having created the reference column first. Before each field is removed, its
 * managed-configuration entry is released through the service passed to the constructor.
 */
package com.zalviria.synapse.ao.upgrade.v840;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.constant.SynapseRole;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class UpgradeTask840 implements ActiveObjectsUpgradeTask {

    private static final Logger log = Logger.getLogger(UpgradeTask840.class);
    /**
     * Set once by the constructor; used only to look up and release managed configuration on
     * custom fields before they are deleted.
     */
    private ManagedConfigurationItemService managedConfigurationItemService;

    public UpgradeTask840(ManagedConfigurationItemService managedConfigurationItemService) {
        this.managedConfigurationItemService = managedConfigurationItemService;
    }
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("840");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.info("Performing Synapse Upgrade Task to version 840");
        ao.migrate(TestStep.class, TestCaseDetails.class, com.zalviria.synapse.ao.upgrade.v820.Permission.class);
        upgradeTestStep(ao); 
        upgradeDefaultBrowsePermissionConfiguration(ao);
        upgradeCalculatedCustomField(ao);
    }
    
    private void upgradeCalculatedCustomField(ActiveObjects ao) {
        log.debug("Upgrading calculated custom field. Test Step Field removal starts..");
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
        for(CustomField customField : customFields){
            // Null entries are skipped; matching is by type key, ignoring case, and every field of
            // that type is removed, with none kept.
            if(customField !=null && customField.getCustomFieldType().getKey().equalsIgnoreCase("com.zalviria.jira.plugin.synapse:testStepField")){
                log.debug("Custom field available to delete");
                ManagedConfigurationItem managedField =  managedConfigurationItemService.getManagedCustomField(customField);
                log.debug("ManagedField : "+managedField);
                // The managed-configuration entry is removed first, so the field is no longer
                // registered as managed when it is deleted.
                if(managedField != null){
                    managedConfigurationItemService.removeManagedConfigurationItem(managedField);
                }
                
                // A failed removal is logged at debug level and the loop moves on to the next
                // field.
                try {
                    customFieldManager.removeCustomField(customField);
                } catch (RemoveException e) {
                    log.debug(e.getMessage(),e);
                }
            }
        }
        
        log.debug("Custom field deleted successfully");
    }

    private void upgradeDefaultBrowsePermissionConfiguration(ActiveObjects ao){
        log.debug("Upgrading to default browse synapse panel permission configuration");
        // Inserts one row granting the browse-panels permission key to the anyone role, marked
        // configured; no lookup is made for an existing row.
        ao.create(com.zalviria.synapse.ao.upgrade.v820.Permission.class,
                new DBParam("PERMISSION", SynapsePermission.BROWSE_SYNAPSE_PANELS.getKey()), 
                new DBParam("ROLE", SynapseRole.ANYONE.getKey()),
                new DBParam("CONFIGURED", true));
    }
    private void upgradeTestStep(ActiveObjects ao){
        log.debug("Upgrading Test Step table");
        // Caches one TestCaseDetails per test case id; for steps with ids 5, 5 and 7, only two
        // lookups or creations happen.
        Map<Long, TestCaseDetails> tc2tcdMap = new HashMap<Long, TestCaseDetails>();
        
        TestStep steps[] = ao.find(TestStep.class);
        if(steps != null && steps.length > 0){
            for(TestStep step : steps){
                Long tcId = step.getTcId();
                TestCaseDetails tcdEntity = tc2tcdMap.get(tcId);
                if(tcdEntity == null){
                    tcdEntity = getTestCaseDetails(ao,tcId);
                    tc2tcdMap.put(tcId, tcdEntity);
                }
                    // Saving writes the new reference column that the earlier migrate call added.
                    step.setTestCaseDetails(tcdEntity);
                    step.save();
             }
        }
    }
    
    /**
     * Returns the first TestCaseDetails row whose TC_ID matches. If none exists, it creates one
     * with type MANUAL, so every step ends up with a non-null reference.
     */
    private TestCaseDetails getTestCaseDetails(ActiveObjects ao, Long tcId){
        if(log.isDebugEnabled()){
            log.debug("Retrieving TestCaseDetails for testCase:"+tcId);
        }
        TestCaseDetails tcDetailsArr[] = ao.find(TestCaseDetails.class,Query.select()
                .where("TC_ID = ?",tcId));
        if(tcDetailsArr !=null && tcDetailsArr.length >0){
            return tcDetailsArr[0];
        }else{
            return ao.create(TestCaseDetails.class, new DBParam("TC_ID", tcId), new DBParam("TYPE", TestCaseDetails.MANUAL));
        }
    }
}
