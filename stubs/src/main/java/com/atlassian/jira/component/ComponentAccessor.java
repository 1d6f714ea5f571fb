// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.template.velocity.VelocityParamFactory;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.velocity.VelocityManager;

/** Stand-in for the host's ComponentAccessor (the issue-tracker host is served by no registry):
 * a static registry the host's loader fills with its services and the plug-in's components. */
public class ComponentAccessor {

	private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();
	private static Function<Class<?>, Object> pluginComponents;

	/**
	 * Jira's ComponentAccessor has no register, clear or setPluginComponents; it takes components
	 * from the host's container through a worker set by initialiseWorker.
	 */
	public static <T> void register(Class<T> type, T instance) {
		if (instance == null) {
			COMPONENTS.remove(type);
		} else {
			COMPONENTS.put(type, instance);
		}
	}

	/** Forgets every registered component (a new host start). */
	public static void clear() {
		COMPONENTS.clear();
		pluginComponents = null;
	}

	/** The instance registered for the type, else the only registered instance of a sub-type, else null. */
	public static <T> T getComponent(Class<T> type) {
		Object found = COMPONENTS.get(type);
		if (found == null) {
			for (Object candidate : COMPONENTS.values()) {
				if (type.isInstance(candidate)) {
					found = candidate;
					break;
				}
			}
		}
		// With nothing registered for the type this returns null, whereas Jira's accessor throws
		// IllegalStateException when no worker has been initialised.
		return type.cast(found);
	}

	/** The plug-in's component of the type, as the host's plug-in container resolves it, else a host service. */
	public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
		Object found = pluginComponents == null ? null : pluginComponents.apply(type);
		return found != null ? type.cast(found) : getComponent(type);
	}

	/** Set by the host's loader: finds the plug-in's components by type. */
	public static void setPluginComponents(Function<Class<?>, Object> resolver) {
		pluginComponents = resolver;
	}

	public static JiraAuthenticationContext getJiraAuthenticationContext() {
		return getComponent(JiraAuthenticationContext.class);
	}

	public static ConstantsManager getConstantsManager() {
		return getComponent(ConstantsManager.class);
	}

	public static CustomFieldManager getCustomFieldManager() {
		return getComponent(CustomFieldManager.class);
	}

	public static IssueManager getIssueManager() {
		return getComponent(IssueManager.class);
	}

	public static ApplicationProperties getApplicationProperties() {
		return getComponent(ApplicationProperties.class);
	}

	public static ProjectManager getProjectManager() {
		return getComponent(ProjectManager.class);
	}

	public static UserManager getUserManager() {
		return getComponent(UserManager.class);
	}

	public static I18nHelper.BeanFactory getI18nHelperFactory() {
		return getComponent(I18nHelper.BeanFactory.class);
	}

	public static RendererManager getRendererManager() {
		return getComponent(RendererManager.class);
	}

	public static FieldManager getFieldManager() {
		return getComponent(FieldManager.class);
	}

	public static VelocityParamFactory getVelocityParamFactory() {
		return getComponent(VelocityParamFactory.class);
	}

	public static VelocityManager getVelocityManager() {
		return getComponent(VelocityManager.class);
	}

	public static VersionManager getVersionManager() {
		return getComponent(VersionManager.class);
	}

	public static ProjectComponentManager getProjectComponentManager() {
		return getComponent(ProjectComponentManager.class);
	}

	public static IssueFactory getIssueFactory() {
		return getComponent(IssueFactory.class);
	}

	public static PluginAccessor getPluginAccessor() {
		return getComponent(PluginAccessor.class);
	}

	public static PermissionManager getPermissionManager() {
		return getComponent(PermissionManager.class);
	}

	public static AttachmentManager getAttachmentManager() {
		return getComponent(AttachmentManager.class);
	}

	public static AttachmentPathManager getAttachmentPathManager() {
		return getComponent(AttachmentPathManager.class);
	}

	public static MailQueue getMailQueue() {
		return getComponent(MailQueue.class);
	}

	public static ChangeHistoryManager getChangeHistoryManager() {
		return getComponent(ChangeHistoryManager.class);
	}

	public static IssueTypeScreenSchemeManager getIssueTypeScreenSchemeManager() {
		return getComponent(IssueTypeScreenSchemeManager.class);
	}

	public static IssueTypeSchemeManager getIssueTypeSchemeManager() {
		return getComponent(IssueTypeSchemeManager.class);
	}

	public static IssueSecurityLevelManager getIssueSecurityLevelManager() {
		return getComponent(IssueSecurityLevelManager.class);
	}
}
