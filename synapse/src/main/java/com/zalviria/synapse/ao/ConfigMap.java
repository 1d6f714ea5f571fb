/*
 * Active Objects entity that stores a key, a value and a type string as one generic setting row.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface ConfigMap extends Entity {

    public String getKey();
    public void setKey(String y);
    /**
     * A length of -1 removes the string limit, so the value maps to an unbounded text column.
     */
    @StringLength(-1)
    public String getValue();
    public void setValue(String y);
    public String getType();
    public void setType(String y);
}
