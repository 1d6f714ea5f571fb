/*
 * Migrates the RequirementLink table to model version 830, then sets seqBalancer to 1024 on every
 * existing link row. upgrade runs the schema migration first, so the column exists before
 * changeSequenceDefaultValue reads and saves rows.
 */
package com.zalviria.synapse.ao.upgrade.v830;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.Query;

import org.apache.log4j.Logger;

public class UpgradeTask830 implements ActiveObjectsUpgradeTask{

    private static final Logger log = Logger.getLogger(UpgradeTask830.class);
    
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("830");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.info("Performing Synapse Upgrade Task to version 830");
        
        ao.migrate(RequirementLink.class);
        changeSequenceDefaultValue(ao);
    }
    
    private boolean changeSequenceDefaultValue(ActiveObjects ao){
        try{
            
            // Query.select() with no condition loads every link row.
            RequirementLink [] reqLinks = ao.find(RequirementLink.class, Query.select());
            if(reqLinks !=null  && reqLinks.length > 0){
                for(RequirementLink requirementLink : reqLinks){
                    // Each row is saved in its own try, so a failing save is logged with that
                    // link's child requirement id and the remaining rows are still updated.
                    try{
                        // 1024 equals the column's @Default in SequenceEntity, so existing rows
                        // end up with the same value new rows get.
                        requirementLink.setSeqBalancer(1024);
                        requirementLink.save();
                    }catch(Exception e){
                        log.error("Could not change the default value to 1024 for the requirement "+requirementLink.getChildReq()+". Error - "+e.getMessage());
                    }
                }
            }
            
           return true;
        }catch(Exception e){
            log.error(e.getMessage(), e);
            return false;
        }
    }

}
