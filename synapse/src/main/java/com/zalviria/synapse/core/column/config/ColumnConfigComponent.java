package com.zalviria.synapse.core.column.config;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The column-config component of a page: what the page renders to open the popup (the
 * excluded and locked field ids, the callback run after a save with its three parameters) and,
 * when posted back, the user's chosen fields in order.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnConfigComponent {

	@XmlElement
	private String id;
	@XmlElement
	private String name;
	@XmlElement
	private Long userId;
	@XmlElement
	private Long project;
	@XmlElement
	private String module;
	@XmlElement
	private String category;
	/** Comma-separated field ids left out of the popup. */
	@XmlElement
	private String excludeFields;
	/** Comma-separated field ids that cannot be unselected. */
	@XmlElement
	private String lockFields;
	@XmlElement
	private String callbackFunction;
	@XmlElement
	private String param1;
	@XmlElement
	private String param2;
	@XmlElement
	private String param3;
	@XmlElement
	private List<ConfigurableField> configFields;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getProject() {
		return project;
	}

	public void setProject(Long project) {
		this.project = project;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getExcludeFields() {
		return excludeFields;
	}

	public void setExcludeFields(String excludeFields) {
		this.excludeFields = excludeFields;
	}

	public String getLockFields() {
		return lockFields;
	}

	public void setLockFields(String lockFields) {
		this.lockFields = lockFields;
	}

	public String getCallbackFunction() {
		return callbackFunction;
	}

	public void setCallbackFunction(String callbackFunction) {
		this.callbackFunction = callbackFunction;
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public String getParam2() {
		return param2;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public String getParam3() {
		return param3;
	}

	public void setParam3(String param3) {
		this.param3 = param3;
	}

	public List<ConfigurableField> getConfigFields() {
		return configFields;
	}

	public void setConfigFields(List<ConfigurableField> configFields) {
		this.configFields = configFields;
	}
}
