/*
 * Base entity that adds two required integer columns to every entity extending it: sequence,
 * defaulting to 0, and seqBalancer, defaulting to 1024.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface SequenceEntity extends Entity {

    @NotNull @Default("0") Integer getSequence();
    void setSequence(Integer e);

    @NotNull @Default("1024") Integer getSeqBalancer();
    void setSeqBalancer(Integer e);

}
