package com.zalviria.synapse.bean;

/**
 * A dialog option: key, label and whether it is offered.
 */
public class SynapseOption {

	private String key;
	private String value;
	private boolean enabled;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
