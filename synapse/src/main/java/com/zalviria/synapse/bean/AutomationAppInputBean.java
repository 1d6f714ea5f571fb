/*
 * Mutable holder of an automation app's id, type, name, base URL and login. AutomationCallbackJob
 * fills one from each executing run step's app before calling the integration service.
 */
package com.zalviria.synapse.bean;

/**
 * An integrated automation application (CI server) to create or update.
 */
public class AutomationAppInputBean {

	/**
	 * Boxed, so it stays null until set, unlike a primitive id, which would read 0.
	 */
	private Integer ID;
	private String appType;
	private String appName;
	private String baseUrl;
	private String userName;
	private String password;

	public Integer getID() {
		return ID;
	}

	public void setID(Integer iD) {
		this.ID = iD;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
