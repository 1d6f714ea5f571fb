/*
 * Keeps records in a caller-chosen order by giving each a SEQUENCE value, using only the records
 * whose field in the given DBParam equals its value. Appended records sit 1024 past the current
 * maximum. A record moved behind another takes a fraction of that gap, and the fraction halves on
 * each move behind the same reference. When a gap can no longer be split, the whole group is
 * renumbered and the move is retried. Moving a record to the top places it 1024 below the current
 * minimum.
 */
package com.zalviria.synapserm.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapserm.ao.SequenceEntity;
import com.zalviria.synapserm.manager.SequenceManager;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class DefaultSequenceManager implements SequenceManager {

	private final ActiveObjects activeObjects;

	/**
	 * Spacing between neighbours after appending or renumbering, and the most a seq balancer may
	 * reach before a renumber is forced.
	 */
	private static final int SEQ_INC_VALUE = 1024;

	private static final Logger log = Logger.getLogger(DefaultSequenceManager.class);

	public DefaultSequenceManager(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	@Override
	public <T extends SequenceEntity> Integer getNextSequence(Class<T> entity, DBParam queryParam) {
		log.debug("Getting next sequence for entity : " + entity.getName() + " with clause param : " + queryParam.getField() + ", value : " + queryParam.getValue());
		// Sorting descending with limit 1 fetches only the highest SEQUENCE in the group. The loop
		// below returns on its first element. An empty group yields 0.
		SequenceEntity[] records = this.activeObjects.find(entity,
				Query.select().where(queryParam.getField() + " = ?", queryParam.getValue()).order("SEQUENCE DESC").limit(1));
		if (records != null && records.length > 0) {
			for (SequenceEntity record : records) {
				int currentSeq = record.getSequence();
				log.debug("Returning Sequence : " + (currentSeq + SEQ_INC_VALUE));
				return currentSeq + SEQ_INC_VALUE;
			}
		}
		log.debug("Returning Sequence : 0");
		return 0;
	}

	@Override
	public <T extends SequenceEntity> void updateSequence(Class<T> entity, DBParam queryParam, Integer recordPrimaryKey, Integer refRecordPrimaryKey) {
		log.debug("Updating sequence for entity : " + entity.getName() + " for record id : " + recordPrimaryKey);
		if (refRecordPrimaryKey != null) {
			SequenceEntity refRecord = this.activeObjects.get(entity, refRecordPrimaryKey);
			if (refRecord != null) {
				log.debug("Reference position record id : " + refRecordPrimaryKey);
				// Increasing the space balancer
				int newSeqBalancer = refRecord.getSeqBalancer() * 2;
				// A reference balancer of 512 doubles to 1024, which still passes with an
				// increment of 1. At 1024 it would double to 2048, so the group is renumbered
				// first.
				if (newSeqBalancer > SEQ_INC_VALUE) {
					// Re-sequence entire suite/members
					reSequence(entity, queryParam);
					// Try re-sequencing
					updateSequence(entity, queryParam, recordPrimaryKey, refRecordPrimaryKey);
					return;
				}

				int adjustedIncrement = SEQ_INC_VALUE / newSeqBalancer;

				// Update ref sequence
				refRecord.setSeqBalancer(newSeqBalancer);
				refRecord.save();

				// Update moved record sequence
				SequenceEntity record = this.activeObjects.get(entity, recordPrimaryKey);
				// The moved record shares the reference's new balancer, so a later move behind the
				// moved record also gets a smaller gap.
				record.setSequence((refRecord.getSequence() + adjustedIncrement));
				record.setSeqBalancer(newSeqBalancer);
				record.save();
				log.debug("Updated sequence for the record : " + (refRecord.getSequence() + adjustedIncrement));
			}
		}
		else {
			// It means record is moved to top position
			log.debug("Record moved to top position");
			SequenceEntity record = this.activeObjects.get(entity, recordPrimaryKey);
			// The group query still includes this record, so its own current SEQUENCE can be the
			// minimum it moves below.
			record.setSequence((getTopSequence(entity, queryParam) - SEQ_INC_VALUE));
			record.setSeqBalancer(DEFAULT_SEQ_BALANCER);
			record.save();
			// getTopSequence runs again after the save, so this logs one step below the new
			// minimum.
			log.debug("New sequence value : " + (getTopSequence(entity, queryParam) - SEQ_INC_VALUE));
		}
	}

	/**
	 * Renumbers the group in ascending order as 0, 1024, 2048 and so on. This keeps the current
	 * order, restores full gaps and resets every balancer.
	 */
	private <T extends SequenceEntity> void reSequence(Class<T> entity, DBParam queryParam) {
		log.debug("Resequencing records");
		SequenceEntity[] records = this.activeObjects.find(entity,
				Query.select().where(queryParam.getField() + " = ?", queryParam.getValue()).order("SEQUENCE ASC"));
		if (records != null && records.length > 0) {
			int seqVal = 0;
			for (SequenceEntity record : records) {
				record.setSequence(seqVal);
				record.setSeqBalancer(DEFAULT_SEQ_BALANCER);
				record.save();
				seqVal += SEQ_INC_VALUE;
			}
		}
		log.debug("Resequencing records Completed!");
	}

	/**
	 * Lowest SEQUENCE in the group, or 0 if the group is empty.
	 */
	private <T extends SequenceEntity> Integer getTopSequence(Class<T> entity, DBParam queryParam) {
		log.debug("Getting top record sequence");
		SequenceEntity[] records = this.activeObjects.find(entity,
				Query.select().where(queryParam.getField() + " = ?", queryParam.getValue()).order("SEQUENCE ASC").limit(1));
		if (records != null && records.length > 0) {
			for (SequenceEntity record : records) {
				log.debug("returning sequence : " + record.getSequence());
				return record.getSequence();
			}
		}
		log.debug("returning sequence : 0");
		return 0;
	}

}
