package com.zalviria.synapserm.manager;

import com.zalviria.synapserm.ao.SequenceEntity;

import net.java.ao.DBParam;

/**
 * Auto Increments the Sequence Field of Table
 */

public interface SequenceManager {
	
	/**
	 * Upper bound for the step added per call. DEFAULT_SEQ_BALANCER of 1 gives consecutive values,
	 * so a stored 5 becomes 6.
	 */
	public static final int MAX_SEQ_BALANCER = 1024;
	public static final int DEFAULT_SEQ_BALANCER = 1;

	/**
	 * Returns and increments the sequence (sequence + seqBalancer) based on clause (whereField)
	 */
	public <T extends SequenceEntity> Integer getNextSequence(Class<T> clazz, DBParam whereField);
	
	/**
	 * Inserts or updates the entity values
	 */
	public <T extends SequenceEntity> void updateSequence(Class<T> clazz, DBParam whereField, Integer recordPrimaryKey, Integer refRecordPrimaryKey);
	
}
