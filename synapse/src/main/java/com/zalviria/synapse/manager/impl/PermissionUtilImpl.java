/*
 * Decides whether a Jira user may view or edit an issue, and whether the logged-in user holds a
 * Synapse-specific permission in a project. The view and edit checks let global administrators
 * through first. Otherwise they defer to Jira's browse-project permission or to the issue
 * manager's editability check. Synapse permissions read a per-permission configuration bean;
 * unless it opens the permission to anyone, the logged-in user is tested against tester and
 * test-lead project roles whose ids come from two configuration properties.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.PermissionConfigBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.constant.SynapsePermission;
import com.zalviria.synapse.manager.PermissionUtil;

import org.apache.log4j.Logger;

public class PermissionUtilImpl implements PermissionUtil{

    private final PermissionManager permissionManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final JiraAuthenticationContext authenticationContext;
    private final ProjectRoleManager projectRoleManager;
    /**
     * Supplies both the role-id properties and the per-permission configuration beans read by
     * hasSynapsePermission.
     */
    private final SynapseConfig synapseConfig;
    private final IssueManager issueManager;

    private static final Logger log = Logger.getLogger(PermissionUtil.class);

    public PermissionUtilImpl(PermissionManager permissionManager,
    		GlobalPermissionManager globalPermissionManager,
    		JiraAuthenticationContext authenticationContext,
    		ProjectRoleManager projectRoleManager,
            SynapseConfig synapseConfig,
            IssueManager issueManager)
    {
        this.permissionManager = permissionManager;
        this.globalPermissionManager = globalPermissionManager;
        this.authenticationContext = authenticationContext;
        this.projectRoleManager = projectRoleManager;
        this.synapseConfig = synapseConfig;
        this.issueManager = issueManager;
    }

    @Override
    public boolean hasViewPermission(Issue issue) {
    	// Takes the user from the current authentication context, so with no one logged in the
    	// user handed to the two-argument overload is null.
    	return hasViewPermission(issue, authenticationContext.getLoggedInUser());
    }

	@Override
	public boolean hasViewPermission(Issue issue, ApplicationUser user)
	{
		log.debug("Evaluating browse permission for issue '"+issue+"' for the user '"+user+"'");
		// A null issue is denied outright, before any permission manager is consulted.
		if(issue!=null)
		{
			// Global administrators pass without the project's browse permission being checked,
			// because || short-circuits.
			boolean hasPermission = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)
					|| permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user);

			log.debug("HasViewPermission? "+hasPermission);
			return hasPermission;
		}
		return false;
	}

    @Override
    public boolean hasEditPermission(Issue issue) {
    	return hasEditPermission(issue, authenticationContext.getLoggedInUser());
    }

    /**
     * Checks the logged-in user, not any user passed to the public methods, against the configured
     * tester role in the given project. A missing or blank role property means no one is a tester,
     * while -1 means everyone is.
     */
    private boolean isTester(Project project) {
    	log.debug("Evaluating user :"+authenticationContext.getLoggedInUser()+" is Tester in Project:" +project);
		Long testerRoleId = getConfiguredTesterRoleId();
		if (testerRoleId != null) {
			if (testerRoleId.longValue() == -1) {
				return true;
			} else {
				return projectRoleManager.isUserInProjectRole(authenticationContext.getLoggedInUser(),
						projectRoleManager.getProjectRole(testerRoleId), project);
			}
		} else {
			return false;
		}
	}

    private boolean isTestLead(Project project) {
    	log.debug("Evaluating user :"+authenticationContext.getLoggedInUser()+" is Test Lead in Project:" +project);
    	Long testLeadRoleId = getConfiguredTestLeadRoleId();
		if (testLeadRoleId != null) {
			if (testLeadRoleId.longValue() == -1) {
				return true;
			} else {
				return projectRoleManager.isUserInProjectRole(authenticationContext.getLoggedInUser(),
						projectRoleManager.getProjectRole(testLeadRoleId), project);	
			}
		} else {
			return false;
		}
    }

    private Long getConfiguredTesterRoleId(){
    	log.debug("Retrieving Tester Role Id");

    	String testerRoleId = synapseConfig.getPropertyValue(
    			"synapse.config.projectrole.mapping.tester");

    	Long retVal = null;
    	// A missing or blank property leaves retVal null, which makes isTester return false.
    	if(testerRoleId != null && testerRoleId.trim().length() > 0){
    		try{
    			// Parses the trimmed value, so " 12 " yields 12. A non-numeric value such as "x"
    			// is logged and becomes -1, which isTester treats as granting the role to anyone.
    			retVal = new Long(testerRoleId.trim());
    		}
    		catch (NumberFormatException ex)
    		{
    			log.debug(ex.getMessage());
    			retVal = -1l;
    		}
		}
    	log.debug("Returning Role Id:"+retVal);

		return retVal;
    }

    /**
     * Mirrors getConfiguredTesterRoleId for the test-lead property: null for a missing or blank
     * value, -1 for an unparsable one.
     */
    private Long getConfiguredTestLeadRoleId(){
    	log.debug("Retrieving TestLead Role Id");

    	String testLeadRoleId = synapseConfig.getPropertyValue(
    			"synapse.config.projectrole.mapping.testlead");

    	Long retVal = null;
    	if(testLeadRoleId != null && testLeadRoleId.trim().length() > 0){
    		try{
    			retVal = new Long(testLeadRoleId.trim());
    		}
    		catch(NumberFormatException ex){
    			log.debug(ex.getMessage());
    			retVal = -1l;
    		}
		}
    	log.debug("Returning role id :"+retVal);

    	return retVal;
    }

	@Override
	public boolean hasEditPermission(Issue issue, ApplicationUser user)
	{
		log.debug("Evaluating edit permission for issue : "+issue);
		if(issue!=null)
		{
			// Administrators pass without consulting the issue manager; everyone else needs the
			// issue to be editable for them.
			boolean hasPermission =
						globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)
					 || issueManager.isEditable(issue, user);

			log.debug("HasEditPermission? "+hasPermission);
			return hasPermission;
		}
		return false;
	}

	@Override
	public boolean hasSynapsePermission(Project project, SynapsePermission permission) {

		PermissionConfigBean permissionConfig =
				synapseConfig.getPermissionConfig(permission);

		// An "anyone" setting grants the permission without looking at roles or the project.
		if(permissionConfig.isAnyoneConfigured()){
			return true;
		}
		else{
			// Tester is checked before test lead, and a true result returns at once. For example,
			// with both roles configured and the user holding only the test-lead role, the tester
			// check yields false and the test-lead check decides.
			boolean evaluation = false;

			if(permissionConfig.isTesterConfigured()){
				evaluation = isTester( project);
			}

			if(evaluation){
				return evaluation;
			}

			if(permissionConfig.isTestLeadConfigured()){
				evaluation = isTestLead( project);
			}

			return evaluation;
		}
	}
}
