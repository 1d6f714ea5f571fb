/*
 * Active Objects entity holding a key, a typed string value of unlimited length, and a type label
 * per row.
 */
package com.zalviria.synapse.ao.upgrade.v900;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface ConfigMap extends Entity {
	public String getKey();
	public void setKey(String key);
	
	@StringLength(StringLength.UNLIMITED)
	public String getValue();
	public void setValue(String value);
	
	public String getType();
	public void setType(String type);

}
