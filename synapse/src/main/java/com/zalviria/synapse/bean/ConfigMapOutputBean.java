/*
 * Wraps one ConfigMap entity and exposes its ID, key, value and type by delegating to it on every
 * call. A null entity therefore makes each getter and toString throw NullPointerException.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.ConfigMap;

/**
 * 
 * Read-only view of a ConfigMap AO entity
 *
 */
public class ConfigMapOutputBean {
	private ConfigMap configMap; //AO bean
	
	public ConfigMapOutputBean(ConfigMap configMap) {
		this.configMap = configMap;
	}
	
	public Integer getID() { 
		return configMap.getID(); 
	}
	
	public String getKey() {
		return configMap.getKey(); 
	}
	
	public String getValue() { 
		return configMap.getValue(); 
	}

	@Override
	public String toString() {
		// Produces the form {ID:1,key:k,value:v,type:t}; a null field prints as the text null.
		StringBuffer buff = new StringBuffer();
		buff.append("{ID:").append(configMap.getID()).append(",")
			.append("key:").append(configMap.getKey()).append(",")
			.append("value:").append(configMap.getValue()).append(",")
			.append("type:").append(configMap.getType())
			.append("}");
		
		return buff.toString();
	}

	public String getType() {
		return configMap.getType();
	}
}
