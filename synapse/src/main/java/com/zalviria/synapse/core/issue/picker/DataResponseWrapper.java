package com.zalviria.synapse.core.issue.picker;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Carries a single value back to the page as JSON, e.g. whether the picked issue keys are valid.
 */
@XmlRootElement
public class DataResponseWrapper {

	@XmlElement
	private Object data;

	public DataResponseWrapper(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
