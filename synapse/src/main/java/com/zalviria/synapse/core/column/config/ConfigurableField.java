package com.zalviria.synapse.core.column.config;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A field the user can pick as a column: offered in the popup and posted back in the saved
 * list. type is one of ColumnConfigOutputBean's FIELD_TYPE_* tags.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurableField {

	@XmlElement
	private String fieldId;
	@XmlElement
	private String fieldName;
	@XmlElement
	private String type;

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
