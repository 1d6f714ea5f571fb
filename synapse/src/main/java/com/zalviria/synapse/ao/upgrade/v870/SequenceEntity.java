/*
 * Base entity that adds two not-null integers, a sequence defaulting to 0 and a seqBalancer
 * defaulting to 1024.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface SequenceEntity extends Entity {

	@Default("0")
	@NotNull
	Integer getSequence();
	void setSequence(Integer sequence);
	
	@Default("1024")
	@NotNull
	Integer getSeqBalancer();
	void setSeqBalancer(Integer seqBalancer);
}
