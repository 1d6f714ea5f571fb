package com.zalviria.synapserm.helper;

/**
 * One entry of an issue's date block: element id, label, the style class marking a user-zone
 * value ("user-tz") or null, the display HTML, the ISO 8601 value, the title (hover text), the
 * field type and, for custom fields, the type's complete key.
 */
public class DateBlockField {

	private final String id;
	private final String label;
	private final String styleClass;
	private final String displayHtml;
	private final String iso8601Value;
	private final String title;
	private final String fieldType;
	private final String fieldTypeCompleteKey;

	public DateBlockField(String id, String label, String styleClass, String displayHtml, String iso8601Value,
			String title, String fieldType, String fieldTypeCompleteKey) {
		this.id = id;
		this.label = label;
		this.styleClass = styleClass;
		this.displayHtml = displayHtml;
		this.iso8601Value = iso8601Value;
		this.title = title;
		this.fieldType = fieldType;
		this.fieldTypeCompleteKey = fieldTypeCompleteKey;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getStyleClass() {
		return styleClass;
	}

	public String getDisplayHtml() {
		return displayHtml;
	}

	public String getIso8601Value() {
		return iso8601Value;
	}

	public String getTitle() {
		return title;
	}

	public String getFieldType() {
		return fieldType;
	}

	public String getFieldTypeCompleteKey() {
		return fieldTypeCompleteKey;
	}
}
