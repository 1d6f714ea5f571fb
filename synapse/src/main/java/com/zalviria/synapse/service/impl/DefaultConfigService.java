/*
 * Setup runs in dependency order: setupCustomField needs the Test Case issue type id, so it calls
 * setupIssueTypes when that id is still blank. setupIssueTypes keeps Test Case and Test Plan ids
 * in Jira application properties, but Requirement and Bug ids as ConfigManager mappings of type
 * ISSUE_TYPE. Setup failures are logged and never thrown, while the permission and automation app
 * writes validate first and throw InvalidDataException with a localized message. Reads pass
 * straight through to ConfigManager.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.AutomationAppInputBean;
import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.bean.ConfigMapInputBean;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.PermissionConfigBean;
import com.zalviria.synapse.bean.PermissionEntityInputBean;
import com.zalviria.synapse.bean.PermissionEntityOutputBean;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.constant.SynapseRole;
import com.zalviria.synapse.core.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.manager.ConfigManager;
import com.zalviria.synapse.service.ConfigService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Configuration service over ConfigManager: config mappings, permissions and automation apps,
 * plus the set-up of the issue types and the run status custom field the configuration relies on.
 */
public class DefaultConfigService implements ConfigService {

	private static final Logger log = Logger.getLogger(DefaultConfigService.class);

	/**
	 * Existing fields must match this type key as well as the name, so a same-named field of
	 * another type does not stop creation.
	 */
	private static final String SELECT_TYPE_KEY = "com.atlassian.jira.plugin.system.customfieldtypes:select";
	private static final String SELECT_SEARCHER_KEY = "com.atlassian.jira.plugin.system.customfieldtypes:multiselectsearcher";
	/**
	 * The field name is the localized text of this key, so lookup and creation both depend on the
	 * locale of the injected I18nHelper.
	 */
	private static final String RUN_STATUS_FIELD_NAME_KEY = "synapse.latest.execution.status.customfield.name";

	private final ConfigManager configManager;
	/**
	 * Resolves the validation messages, the custom field name and the option labels.
	 */
	private final I18nHelper i18n;

	public DefaultConfigService(ConfigManager configManager, I18nHelper i18n) {
		this.configManager = configManager;
		this.i18n = i18n;
	}

	/**
	 * Test Case and Test Plan: the issue type of that name is looked up, created when missing, and
	 * its id stored in the application property the configuration reads, unless one is stored.
	 * Requirement and Bug: when no mapping exists yet, they are mapped the same way to the issue
	 * type of that name.
	 */
	@Override
	public void setupIssueTypes() {
		log.debug("Setting up the issue types");
		ApplicationProperties properties = ComponentAccessor.getApplicationProperties();
		// Only a blank property leads to lookup or creation, so a stored id is never replaced. If
		// creation fails, the property stays blank and the next call tries again.
		for (SynapseIssueType type : new SynapseIssueType[] { SynapseIssueType.TEST_CASE, SynapseIssueType.TEST_PLAN }) {
			if (StringUtils.isBlank(properties.getString(type.getKey()))) {
				IssueConstant issueType = getOrCreateIssueType(type.getName());
				if (issueType != null) {
					properties.setString(type.getKey(), issueType.getId());
					log.debug("Mapped " + type.getKey() + " to issue type " + issueType.getId());
				}
			}
		}
		// Mappings are gathered and written in one addConfig call.
		List<ConfigMapInputBean> mappings = new ArrayList<ConfigMapInputBean>();
		for (SynapseIssueType type : new SynapseIssueType[] { SynapseIssueType.REQUIREMENT, SynapseIssueType.BUG }) {
			// Existence is checked through ConfigManager here, not through application properties
			// as in the loop above.
			if (configManager.getConfigMapping(type.getKey()) == null) {
				IssueConstant issueType = getOrCreateIssueType(type.getName());
				if (issueType != null) {
					ConfigMapInputBean mapping = new ConfigMapInputBean();
					mapping.setKey(type.getKey());
					mapping.setValue(issueType.getId());
					mapping.setType("ISSUE_TYPE");
					mappings.add(mapping);
				}
			}
		}
		if (mappings.size() > 0) {
			configManager.addConfig(mappings);
		}
	}

	/**
	 * Looks the issue type up by name and creates it only when none exists. It returns null when
	 * creation throws.
	 */
	private IssueConstant getOrCreateIssueType(String name) {
		ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
		IssueConstant issueType = constantsManager.getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), name);
		if (issueType == null) {
			log.debug("Creating issue type :" + name);
			try {
				// The name is passed as both name and description. The cast picks the overload
				// that takes a Long.
				issueType = ComponentAccessor.getComponent(IssueTypeManager.class).createIssueType(name, name, (Long) null);
			} catch (Exception e) {
				// The exception is swallowed, so callers see null and skip storing an id.
				log.error("Unable to create issue type " + name + " : " + e.getMessage());
				log.debug(e.getMessage(), e);
			}
		}
		return issueType;
	}

	/**
	 * Creates the single-choice run status field (the latest run status of a test case) for the
	 * Test Case issue type in all projects, with one option per run status, unless a select field
	 * of that name exists.
	 */
	@Override
	public void setupCustomField() {
		String fieldName = i18n.getText(RUN_STATUS_FIELD_NAME_KEY);
		log.debug("Setting up the custom field :" + fieldName);
		CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
		List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
		if (customFields != null) {
			for (CustomField field : customFields) {
				// Returning here means an existing field gets no further options.
				if (field.getName().equals(fieldName) && SELECT_TYPE_KEY.equals(field.getCustomFieldType().getKey())) {
					log.debug("Custom field already exists :" + fieldName);
					return;
				}
			}
		}
		String testCaseTypeId = ComponentAccessor.getApplicationProperties().getString(SynapseIssueType.TEST_CASE.getKey());
		if (StringUtils.isBlank(testCaseTypeId)) {
			setupIssueTypes();
			// Re-read because setupIssueTypes writes the property.
			testCaseTypeId = ComponentAccessor.getApplicationProperties().getString(SynapseIssueType.TEST_CASE.getKey());
		}
		IssueType testCaseType = null;
		// If the id is still null, equals never matches, testCaseType stays null and the method
		// returns below.
		for (IssueType issueType : ComponentAccessor.getConstantsManager().getAllIssueTypeObjects()) {
			if (issueType.getId().equals(testCaseTypeId)) {
				testCaseType = issueType;
			}
		}
		if (testCaseType == null) {
			log.warn("No test case issue type, custom field not created");
			return;
		}
		try {
			CustomFieldType fieldType = customFieldManager.getCustomFieldType(SELECT_TYPE_KEY);
			CustomFieldSearcher searcher = customFieldManager.getCustomFieldSearcher(SELECT_SEARCHER_KEY);
			// The field applies to all projects through the global context, but only to the Test
			// Case issue type passed next.
			List<JiraContextNode> contexts = Collections.<JiraContextNode>singletonList(GlobalIssueContext.getInstance());
			CustomField field = customFieldManager.createCustomField(fieldName, fieldName, fieldType, searcher, contexts,
					Collections.singletonList(testCaseType));
			// A null project with the Test Case type resolves the config of that global context,
			// and the options are attached to it.
			FieldConfig fieldConfig = field.getRelevantConfig(new IssueContextImpl((Long) null, testCaseTypeId));
			OptionsManager optionsManager = ComponentAccessor.getComponent(OptionsManager.class);
			// Sequences follow the enum declaration order, so the first status gets 0 and the
			// second 1.
			long sequence = 0;
			for (TestRunStatusEnum status : TestRunStatusEnum.values()) {
				// Each label is the localized text of the status key, not the enum name.
				optionsManager.createOption(fieldConfig, null, sequence++, i18n.getText(status.getKey()));
			}
			log.debug("Custom field created :" + fieldName);
		} catch (Exception e) {
			log.error("Unable to create custom field " + fieldName + " : " + e.getMessage());
			log.debug(e.getMessage(), e);
		}
	}

	@Override
	public List<ConfigMapOutputBean> addConfig(List<ConfigMapInputBean> inputBuilderList) {
		log.debug("Adding configuration :" + inputBuilderList);
		return configManager.addConfig(inputBuilderList);
	}

	@Override
	public ConfigMapOutputBean getConfigMapping(String configName) {
		return configManager.getConfigMapping(configName);
	}

	@Override
	public List<ConfigMapOutputBean> getAllConfigurations() {
		return configManager.getAllConfigurations();
	}

	@Override
	public void updatePermission(PermissionEntityInputBean inputBuilder) throws InvalidDataException {
		// Null input, or a blank permission or role, is rejected before anything is written.
		// StringUtils.isBlank treats null, empty and whitespace-only text as blank.
		if (inputBuilder == null || StringUtils.isBlank(inputBuilder.getPermission()) || StringUtils.isBlank(inputBuilder.getRole())) {
			log.debug("Permission or role received NULL");
			throw new InvalidDataException(i18n.getText("synapse.validation.invalid.input"));
		}
		configManager.updatePermission(inputBuilder);
	}

	@Override
	public List<PermissionEntityOutputBean> getPermissions() {
		return configManager.getPermissions();
	}

	/**
	 * A role counts as configured when its row for the permission is configured; a missing row
	 * counts as not configured.
	 */
	@Override
	public PermissionConfigBean getPermissionConfig(SynapsePermission permission) {
		log.debug("Building permission config for :" + (permission != null ? permission.getKey() : null));
		// All three flags start false, so a null permission returns a bean with no role
		// configured.
		PermissionConfigBean configBean = new PermissionConfigBean(permission, false, false, false);
		if (permission == null) {
			return configBean;
		}
		// Every permission row is scanned. Rows for other permissions, rows not configured, and
		// roles other than the three known keys change nothing. A duplicate row only sets its flag
		// to true again.
		for (PermissionEntityOutputBean entity : configManager.getPermissions()) {
			if (permission.getKey().equals(entity.getPermission()) && entity.isConfigured()) {
				if (SynapseRole.TESTER.getKey().equals(entity.getRole())) {
					configBean.setTesterConfigured(true);
				} else if (SynapseRole.TEST_LEAD.getKey().equals(entity.getRole())) {
					configBean.setTestLeadConfigured(true);
				} else if (SynapseRole.ANYONE.getKey().equals(entity.getRole())) {
					configBean.setAnyoneConfigured(true);
				}
			}
		}
		return configBean;
	}

	@Override
	public List<AutomationAppOutputBean> getAutomationApps() {
		return configManager.getAutomationApps();
	}

	@Override
	public AutomationAppOutputBean getAutomationApp(Integer id) {
		return configManager.getAutomationApp(id);
	}

	/**
	 * The name must not be taken by another app.
	 */
	@Override
	public void createAutomationApp(AutomationAppInputBean inputBean) throws InvalidDataException {
		validateAutomationApp(inputBean);
		// The name is trimmed before the lookup, so " App" and "App" collide. The message shows
		// the name as entered.
		if (configManager.getAutomationApp(inputBean.getAppName().trim()) != null) {
			throw new InvalidDataException(i18n.getText("synapse.integration.validation.duplicate.appname", inputBean.getAppName()));
		}
		// Name and base URL are stored trimmed, while user name and password are stored as given.
		configManager.createAutomationApp(inputBean.getAppType(), inputBean.getAppName().trim(), inputBean.getBaseUrl().trim(),
				inputBean.getUserName(), inputBean.getPassword());
	}

	@Override
	public void updateAutomationApp(AutomationAppInputBean inputBean) throws InvalidDataException {
		validateAutomationApp(inputBean);
		// The id must be present and must resolve to an existing app before any name check.
		if (inputBean.getID() == null || configManager.getAutomationApp(inputBean.getID()) == null) {
			throw new InvalidDataException(i18n.getText("synapse.integration.validation.invalid.app"));
		}
		AutomationAppOutputBean sameName = configManager.getAutomationApp(inputBean.getAppName().trim());
		// An app with the same name is accepted only when it is the one being updated, so keeping
		// the current name passes.
		if (sameName != null && !sameName.getID().equals(inputBean.getID())) {
			throw new InvalidDataException(i18n.getText("synapse.integration.validation.duplicate.appname", inputBean.getAppName()));
		}
		configManager.updateAutomationApp(inputBean.getID(), inputBean.getAppType(), inputBean.getAppName().trim(),
				inputBean.getBaseUrl().trim(), inputBean.getUserName(), inputBean.getPassword());
	}

	/**
	 * Checks run in order: bean and app type, then name, base URL and user name. The first failure
	 * throws. The password is not checked.
	 */
	private void validateAutomationApp(AutomationAppInputBean inputBean) throws InvalidDataException {
		if (inputBean == null || StringUtils.isBlank(inputBean.getAppType())) {
			throw new InvalidDataException(i18n.getText("synapse.integration.validation.invalid.app"));
		}
		if (StringUtils.isBlank(inputBean.getAppName())) {
			throw new InvalidDataException(i18n.getText("synapse.integration.validation.no.appname"));
		}
		if (StringUtils.isBlank(inputBean.getBaseUrl())) {
			throw new InvalidDataException(i18n.getText("synapse.integration.validation.no.basurl"));
		}
		if (StringUtils.isBlank(inputBean.getUserName())) {
			throw new InvalidDataException(i18n.getText("synapse.integration.validation.no.username"));
		}
	}

	@Override
	public void deleteAutomationApp(Integer id) {
		// The id is passed on without checking that such an app exists.
		log.debug("Deleting automation app :" + id);
		configManager.deleteAutomationApp(id);
	}
}
