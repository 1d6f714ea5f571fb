package com.zalviria.synapse.bean;

import net.java.ao.Entity;

/**
 * Lets a bean copy its values from an Active Objects entity of type E through setValues.
 */
public interface SynapseBean<E extends Entity> 
{
	public void setValues(E entity);
}
