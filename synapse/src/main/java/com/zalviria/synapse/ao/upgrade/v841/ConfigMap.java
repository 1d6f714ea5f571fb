/*
 * Declares an Active Objects entity with key, value and type strings, where only the value column
 * has unlimited length.
 */
package com.zalviria.synapse.ao.upgrade.v841;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface ConfigMap extends Entity {
	String getKey();
	void setKey(String jiraKey);
	
	@StringLength(StringLength.UNLIMITED)
	String getValue();
	void setValue(String synapseKey);
	
	String getType();
	void setType(String type);
}
