package com.zalviria.synapse.util.comparator;

import java.util.Comparator;

import net.java.ao.Entity;

/**
 * Orders entities by ID, ascending, i.e. in the order they were created.
 */
public class EntityComparator implements Comparator<Entity> {

	@Override
	public int compare(Entity o1, Entity o2) {
		return Integer.compare(o1.getID(), o2.getID());
	}

}
