package com.zalviria.synapse.bean;

/**
 * Values written to an existing ActiveJobs record, found by its key.
 */
public class ActiveJobInputBean {

	private String key;
	private String value;
	private String filePath;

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

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
