/*
 * Provides a base entity with two required integers, sequence defaulting to 0 and seqBalancer
 * defaulting to 1024, which TestRun and TestStep inherit.
 */
package com.zalviria.synapse.ao.upgrade.v841;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface SequenceEntity extends Entity {

    @NotNull @Default("0")
    Integer getSequence();
    void setSequence(Integer sequence);

    @NotNull @Default("1024")
    Integer getSeqBalancer();
    void setSeqBalancer(Integer seqBalancer);
}
