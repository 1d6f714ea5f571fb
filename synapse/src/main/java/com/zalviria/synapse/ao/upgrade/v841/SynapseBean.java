/*
 * Contract for beans whose setValues method takes an entity of type E.
 */
package com.zalviria.synapse.ao.upgrade.v841;

import net.java.ao.Entity;

public interface SynapseBean<E extends Entity> {
    public void setValues(E e);
}
