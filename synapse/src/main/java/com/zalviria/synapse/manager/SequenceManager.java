/*
 * Declares SEQUENCE numbering for entities: getNextSequence draws the next number within the scope
 * one DBParam names, such as one parent's links, and updateSequence reorders records within that
 * scope.
 */
package com.zalviria.synapse.manager;

import com.zalviria.synapse.ao.SequenceEntity;

import net.java.ao.DBParam;

public interface SequenceManager {
	
	public <T extends SequenceEntity> Integer getNextSequence(Class<T> entityClass,DBParam param);
	
	/**
	 * DefaultRequirementManager.reorderMembers passes the moved link's id and the reference link's
	 * id, scoped by the moved link's PARENT_REQ.
	 */
	public <T extends SequenceEntity> void updateSequence(Class<T> entityClass,DBParam param,Integer recordPrimaryKey, Integer refRecordPrimaryKey);
	/**
	 * Interface fields are implicitly public static final constants.
	 */
	public int DEFAULT_SEQ_BALANCER = 1;
	public int MAX_SEQ_BALANCER = 1024;

}
