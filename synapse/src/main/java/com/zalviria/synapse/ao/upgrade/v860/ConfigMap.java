/*
 * Key-value entity with an optional type column. The value has unlimited length, which
 * @StringLength(-1) sets.
 */
package com.zalviria.synapse.ao.upgrade.v860;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface ConfigMap extends Entity {
    String getKey();
    void setKey(String key);
    @StringLength(-1)
    String getValue();
    void setValue (String value);

    String getType();
    void setType(String type);
}
