/*
 * Sorts sequence entities by their sequence value, then by ID for entities with the same sequence.
 */
package com.zalviria.synapse.util.comparator;

import com.zalviria.synapse.ao.SequenceEntity;

import java.util.Comparator;

/**
 * Orders entities by sequence, ascending; equal sequences by ID.
 */
public class SequenceEntityComparator implements Comparator<SequenceEntity> {

	@Override
	public int compare(SequenceEntity o1, SequenceEntity o2) {
		// getSequence must be non-null on both, since compareTo is called on it.
		int bySequence = o1.getSequence().compareTo(o2.getSequence());
		if (bySequence != 0) {
			return bySequence;
		}
		return Integer.compare(o1.getID(), o2.getID());
	}

}
