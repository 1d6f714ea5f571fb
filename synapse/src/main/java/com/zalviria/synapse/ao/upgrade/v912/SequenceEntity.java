/*
 * Base Active Objects entity that gives its subtypes two not-null integer columns, Sequence
 * defaulting to 0 and SeqBalancer defaulting to 1024.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface SequenceEntity extends Entity {
	
	@NotNull
	@Default("0")
	public Integer getSequence();
	public void setSequence(Integer sequence);
	
	@NotNull
	@Default("1024")
	public Integer getSeqBalancer();
	public void setSeqBalancer(Integer seqBalancer);

}
