/*
 * Active Objects entity for key, value and type configuration rows; the value column holds
 * unlimited text, and UpgradeTask820 reads it as a comma-separated list.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface ConfigMap extends Entity{
	
	String getKey();
	
	void setKey(String key);
	
	@StringLength(StringLength.UNLIMITED)
	String getValue();
	
	void setValue(String value);
	
	String getType();
	
	void setType(String type);

}
