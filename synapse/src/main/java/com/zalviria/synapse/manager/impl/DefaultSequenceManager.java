/*
 * Keeps entities in a user-defined order inside a group of rows that share one column value,
 * giving each an integer SEQUENCE spaced SEQ_INC_VALUE apart so a record can be slotted between
 * two others without renumbering. getNextSequence hands out a slot after the last row,
 * updateSequence moves a record after a reference record or before the first one, and reSequence
 * renumbers the group when the gaps run out. Every query filters by queryParam's field equal to
 * its value, so callers must pass the same DBParam for one ordered list.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapse.ao.SequenceEntity;
import com.zalviria.synapse.manager.SequenceManager;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class DefaultSequenceManager implements SequenceManager {

    private final ActiveObjects activeObjects;

    /**
     * Spacing between neighbours and also the balancer's ceiling: placing a record after one with
     * balancer b puts it SEQ_INC_VALUE / 2b past it, so repeated placements halve the gap down to
     * 1024 / 1024 = 1.
     */
    private static final int SEQ_INC_VALUE = 1024;
    
    private static final Logger log = Logger.getLogger(DefaultSequenceManager.class);

    public DefaultSequenceManager(ActiveObjects ao) {
        this.activeObjects = ao;
    }

    /**
     * Reads only the row with the largest SEQUENCE and returns it plus SEQ_INC_VALUE, so a top
     * value of 3072 gives 4096; an empty group gives 0, the same start value reSequence uses.
     */
    @Override
    public <T extends SequenceEntity> Integer getNextSequence(Class<T> entity, DBParam queryParam) {
    	log.debug("Getting next sequence for entity : " + entity.getName() 
    			+ " with clause param : " + queryParam.getField() + ", value : " + queryParam.getValue());
        SequenceEntity[] records = activeObjects
	                .find(entity, Query.select().where(queryParam.getField() + " = ?", queryParam.getValue()).order("SEQUENCE DESC").limit(1));
        if (records != null && records.length > 0) {
            SequenceEntity record = records[0];
            int currentSeq = record.getSequence();
            log.debug("Returning Sequence : " + (currentSeq + SEQ_INC_VALUE));
            return currentSeq + SEQ_INC_VALUE;
        }
        log.debug("Returning Sequence : 0");
        return 0;
    }

    /**
     * Places recordPrimaryKey directly after refRecordPrimaryKey by narrowing the reference's gap,
     * or before the current first record when the reference is null; a reference id with no row
     * leaves the target unchanged.
     */
    @Override
    public <T extends SequenceEntity> void updateSequence(Class<T> entity, DBParam queryParam, Integer recordPrimaryKey, Integer refRecordPrimaryKey) {
    	log.debug("Updating sequence for entity : " + entity.getName() + " for record id : " + recordPrimaryKey);
        // Place the record right after the reference record
        if (refRecordPrimaryKey != null) {
            SequenceEntity refRecord = activeObjects.get(entity, refRecordPrimaryKey);
            if (refRecord != null) {
            	log.debug("Reference position record id : " + refRecordPrimaryKey);
                // Double the reference record's sequence balancer
                int newSeqBalancer = refRecord.getSeqBalancer() * 2;

                // If the balancer goes above SEQ_INC_VALUE there is no room left between the records
                if (newSeqBalancer > SEQ_INC_VALUE) {
                    //re-sequence records. All records get SEQ_INC_VALUE between them, seqBalancer for all records is reset
                    reSequence(entity, queryParam);
                    
                    //post the re-sequencing, operate again on the same record
                    updateSequence(entity, queryParam, recordPrimaryKey, refRecordPrimaryKey);
                    // The recursion ends because reSequence resets the reference's balancer to 1
                    // when it belongs to the group, so the second pass only doubles it to 2.
                    return;
                }

                //otherwise, operate as usual
                int adjustedIncrement = SEQ_INC_VALUE / newSeqBalancer;

                // Save new Sequence Balancer value into the reference record
                refRecord.setSeqBalancer(newSeqBalancer);
                // The reference keeps the doubled balancer, so the next record placed after it
                // lands between it and this record instead of on the same sequence.
                refRecord.save();
                
                // Load target record
                SequenceEntity record = activeObjects.get(entity, recordPrimaryKey);
                
                // Set new sequence value and seqBalancer value 
                record.setSequence(refRecord.getSequence() + adjustedIncrement);
                // The moved record inherits the balancer; for example balancer 2 puts it at
                // reference + 512, and a later placement after it doubles 2 to 4 and lands at +
                // 256 from it.
                record.setSeqBalancer(newSeqBalancer);
                record.save();
                
                log.debug("Updated sequence for the record : " + (refRecord.getSequence() + adjustedIncrement));
            }
        } else {
        	log.debug("Record moved to top position");
            // Load target record
            SequenceEntity record = activeObjects.get(entity, recordPrimaryKey);
            // Goes one full SEQ_INC_VALUE below the lowest sequence, which may be negative, and
            // resets the balancer to 1.
            record.setSequence(getTopSequence(entity, queryParam) - SEQ_INC_VALUE);
            record.setSeqBalancer(1);
            record.save();
            log.debug("New sequence value : " + (getTopSequence(entity, queryParam) - SEQ_INC_VALUE));
        }
    }

    /**
     * Renumbers the group in ascending order to 0, 1024, 2048 and so on, keeping the current
     * relative order and resetting each balancer to 1; ties in SEQUENCE keep whatever order the
     * database returns.
     */
    private <T extends SequenceEntity> void reSequence(Class<T> entity, DBParam queryParam) {
        // All the records get new positions with increments of SEQ_INC_VALUE
    	log.debug("Resequencing records");
        SequenceEntity[] records = activeObjects
                .find(entity, Query.select().where(queryParam.getField() + " = ?", queryParam.getValue()).order("SEQUENCE ASC"));
        if (records != null && records.length > 0) {
            int seqVal = 0;
            for (SequenceEntity record : records) {
                record.setSequence(seqVal);
                record.setSeqBalancer(1);
                record.save();
                seqVal = seqVal + SEQ_INC_VALUE;
            }
        }
        log.debug("Resequencing records Completed!");
    }
    
    private <T extends SequenceEntity> Integer getTopSequence(Class<T> entity, DBParam queryParam) {
    	log.debug("Getting top record sequence");
        SequenceEntity[] records = activeObjects
                .find(entity, Query.select().where(queryParam.getField() + " = ?", queryParam.getValue()).order("SEQUENCE ASC").limit(1));
        if (records != null && records.length > 0) {
            SequenceEntity record = records[0];
            log.debug("returning sequence : " + record.getSequence());
            return record.getSequence();
        }
        log.debug("returning sequence : 0");
        return 0;
    }
}
