/*
 * Runs the admin pages for listing, adding, editing and deleting automation app connections.
 * Request parameters are bound through the setters into the form fields. doEdit prefills those
 * fields from the stored app. doCreate and doUpdate both go through validateAndStore, which checks
 * the input, tests the connection with an IntegrationService chosen by appType, and only then
 * writes through ConfigService. Each step either returns "success", returns "input" so the form is
 * shown again with error messages, or ends with returnComplete.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.AutomationAppInputBean;
import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.constant.PluginConstant;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.IntegrationService;
import com.zalviria.synapse.service.IntegrationServiceFactory;
import com.zalviria.synapse.util.PluginUtil;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SynapseIntegrationAction extends JiraWebActionSupport {

	private final static Logger log = Logger.getLogger(SynapseIntegrationAction.class);

	/**
	 * Identifies the stored app. It must be bound from the request before doEdit, doUpdate or
	 * doDeleteConfirm runs, because each of them reads it directly.
	 */
	private Integer appId;

	private String appType;

	private String appName;

	private String baseUrl;

	private String userName;

	private String password;

	private final ConfigService configService;

	private final IntegrationServiceFactory integrationServiceFactory;

	private final I18nHelper i18n;

	public SynapseIntegrationAction(ConfigService configService,
			IntegrationServiceFactory integrationServiceFactory, I18nHelper i18n) {
		this.configService = configService;
		this.integrationServiceFactory = integrationServiceFactory;
		this.i18n = i18n;
	}

	/**
	 * Only logs and returns "success". Anything the view shows is read through getters such as
	 * getIntegeratedApps.
	 */
	public String doShow() throws Exception {
		log.debug("Executing doShow{");
		return "success";

	}

	public String doAdd() throws Exception {
		log.debug("Executing doAdd{");
		return "success";

	}

	/**
	 * Copies the stored app for appId into the form fields so the edit form opens prefilled. If no
	 * app is found, the fields keep whatever the request bound and the view still renders.
	 */
	public String doEdit() throws Exception {
		log.debug("Executing doEdit{");
		AutomationAppOutputBean app = configService.getAutomationApp(this.appId);
		if (app != null) {
			this.appName = app.getAppName();
			this.appType = app.getAppType();
			this.baseUrl = app.getBaseUrl();
			this.userName = app.getUserName();
			this.password = app.getPassword();
		}
		return "success";

	}

	/**
	 * Only shows the confirmation step. The actual removal happens in doDeleteConfirm.
	 */
	public String doDelete() throws Exception {
		log.debug("Executing doDelete{");
		return "success";
	}

	public String doDeleteConfirm() throws Exception {
		log.debug("Executing doDeleteConfirm{");
		configService.deleteAutomationApp(this.appId);
		return returnComplete();
	}

	public String doCreate() throws Exception {
		log.debug("Executing doCreate{");
		return validateAndStore(true);
	}

	public String doUpdate() throws Exception {
		log.debug("Executing doUpdate{");
		return validateAndStore(false);
	}

	/**
	 * Applies checks in order: required fields, then service lookup, then a live connection test,
	 * then persistence. Any failure adds a message and returns "input", so the submitted values
	 * are shown again. The password is not checked for blank and is passed on as given.
	 */
	private String validateAndStore(boolean createMode) {
		log.debug("Validating..");

		if (this.appName == null || this.appName.trim().length() == 0) {
			addErrorMessage(i18n.getText("synapse.integration.validation.no.appname"));
		}

		if (this.baseUrl == null || this.baseUrl.trim().length() == 0) {
			addErrorMessage(i18n.getText("synapse.integration.validation.no.basurl"));
		}

		if (this.userName == null || this.userName.trim().length() == 0) {
			addErrorMessage(i18n.getText("synapse.integration.validation.no.username"));
		}

		// The three required-field checks above all run before this test, so every missing-field
		// message is collected and shown at once.
		if (invalidInput()) {
			return "input";
		}

		IntegrationService integrationService = null;
		try {
			// appType picks the implementation. An unknown type raises InvalidDataException, and
			// its message is shown to the user as the form error.
			integrationService = integrationServiceFactory.getService(this.appType);
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			addErrorMessage(e.getMessage());
			return "input";
		}
		// Connects with the submitted credentials before anything is written, so settings that
		// fail this test never reach createAutomationApp or updateAutomationApp.
		if (!integrationService.validateService(baseUrl, userName, password)) {
			addErrorMessage(i18n.getText("synapse.integration.validation.unsuccessful"));
			return "input";
		}

		log.debug("Storing..");

		AutomationAppInputBean appBean = new AutomationAppInputBean();
		appBean.setAppType(this.appType);
		appBean.setAppName(this.appName);
		appBean.setBaseUrl(this.baseUrl);
		appBean.setUserName(this.userName);
		appBean.setPassword(this.password);
		try {
			if (createMode) {
				configService.createAutomationApp(appBean);
			} else {
				// Only the update path sets the ID, which tells the service which stored app to
				// change. The create path leaves it unset.
				appBean.setID(appId);
				configService.updateAutomationApp(appBean);
			}
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			addErrorMessage(e.getMessage());
			return "input";
		}

		return returnComplete();
	}

	public List<AutomationAppOutputBean> getIntegeratedApps() {
		log.debug("Retrieving integrated Applications");
		return configService.getAutomationApps();
	}

	public Map<String, String> getSupportedAppTypes() {
		return PluginConstant.getSupportedAppTypes();
	}

	/**
	 * Returns the inverse of the license check, so the action reports read-only whenever
	 * PluginUtil finds no valid license.
	 */
	public boolean isReadOnly() {
		return !PluginUtil.hasValidLicense();
	}

	/**
	 * @return the appId
	 */
	public Integer getAppId() {
		return appId;
	}

	/**
	 * @param appId
	 *            the appId to set
	 */
	public void setAppId(Integer appId) {
		this.appId = appId;
	}

	/**
	 * @return the appType
	 */
	public String getAppType() {
		return appType;
	}

	/**
	 * @param appType
	 *            the appType to set
	 */
	public void setAppType(String appType) {
		this.appType = appType;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName
	 *            the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @return the baseUrl
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * @param baseUrl
	 *            the baseUrl to set
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
