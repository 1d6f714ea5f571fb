/*
 * Active Objects upgrade step to model version 820. It migrates four entity types, copies each
 * test run's test case description into the run, gives each requirement in the mapped projects a
 * default link row when it has none or its first parent is gone, and seeds default permissions.
 * upgrade runs these steps in that order, and they must follow migrate so that the tables and
 * columns they write already exist. Project ids and requirement issue types come from ConfigMap
 * rows holding comma-separated values, which getPropertyValues parses.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.constant.SynapseRole;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.BeanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.java.ao.DBParam;

import org.apache.log4j.Logger;

public class UpgradeTask820 implements ActiveObjectsUpgradeTask {

    private static final Logger log = Logger.getLogger(UpgradeTask820.class);
    /**
     * Injected Jira services used for issue, project and search lookups; issue types and the
     * logged-in user come from ComponentAccessor instead.
     */
    private final IssueManager issueManager;
    private final SearchService searchService;
    private final ProjectManager projectManager;
    
    public UpgradeTask820(IssueManager issueManager, ProjectManager projectManager, SearchService searchService, BeanUtil beanUtil) {
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.searchService = searchService;
    }

    @Override
    public ModelVersion getModelVersion() {
        // Active Objects runs this task only for a store whose model version is below 820.
        return ModelVersion.valueOf("820");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.info("Performing Synapse Upgrade Task to version 820");
        ao.migrate(TestRun.class, ConfigMap.class, RequirementLink.class, Permission.class);
        upgradeTestRunEntityChange(ao);
        upgradeRequirementLinkEntity(ao);
        upgradeDefaultPermissionConfiguration(ao);
    }

    /**
     * Inserts nine rows without checking for existing ones: test leads get all five permissions
     * and testers get all but MANAGE_TESTPLANS, so running this twice would duplicate them.
     */
    private void upgradeDefaultPermissionConfiguration(ActiveObjects ao) {
        log.debug("Upgrading to default permission configuration");
        createPermission(ao, SynapsePermission.MANAGE_REQUIREMENTS.getKey(), SynapseRole.TESTER.getKey());
        createPermission(ao, SynapsePermission.MANAGE_REQUIREMENTS.getKey(), SynapseRole.TEST_LEAD.getKey());
        createPermission(ao, SynapsePermission.MANAGE_TESTCASES.getKey(), SynapseRole.TESTER.getKey());
        createPermission(ao, SynapsePermission.MANAGE_TESTCASES.getKey(), SynapseRole.TEST_LEAD.getKey());
        createPermission(ao, SynapsePermission.MANAGE_TESTSUITES.getKey(), SynapseRole.TESTER.getKey());
        createPermission(ao, SynapsePermission.MANAGE_TESTSUITES.getKey(), SynapseRole.TEST_LEAD.getKey());
        createPermission(ao, SynapsePermission.MANAGE_TESTPLANS.getKey(), SynapseRole.TEST_LEAD.getKey());
        createPermission(ao, SynapsePermission.EXECUTE_TESTRUNS.getKey(), SynapseRole.TESTER.getKey());
        createPermission(ao, SynapsePermission.EXECUTE_TESTRUNS.getKey(), SynapseRole.TEST_LEAD.getKey());
    }

    /**
     * DBParam names must match the column names Active Objects derives from Permission's getters;
     * CONFIGURED is true for every seeded row.
     */
    private void createPermission(ActiveObjects ao, String permission, String role) {
        ao.create(Permission.class, new DBParam("PERMISSION", permission), new DBParam("ROLE", role), new DBParam("CONFIGURED", true));
    }
    
    /**
     * Loads every test run at once. For each run whose test case id resolves to an issue, it
     * overwrites the description with that issue's description and saves; runs whose issue is gone
     * keep their value.
     */
    private void upgradeTestRunEntityChange(ActiveObjects ao) {
        log.debug("Upgrading Test Run Entity");
        TestRun[] tRuns = ao.find(TestRun.class);
        if(tRuns != null && tRuns.length > 0) {
            for(TestRun tRun : tRuns) {
                Issue tcIssue = issueManager.getIssueObject(tRun.getTcId());
                if(tcIssue != null) {
                    tRun.setDescription(tcIssue.getDescription());
                    tRun.save();
                }
            }
        }
    }
    
    /**
     * Builds the list of mapped projects, then, for each project, searches its requirement issues
     * and makes sure each has a link row.
     */
    private void upgradeRequirementLinkEntity(ActiveObjects ao) {
        log.info("Synapse AO upgrade - Requirement Link entiry; Version:"+getModelVersion());
        // A single value of -1 means every project; otherwise each value is a project id, for
        // example "10000, 10001" gives ids 10000 and 10001. A non-numeric entry throws
        // NumberFormatException out of the upgrade.
        List<String> mappedProjectIds = getPropertyValues(ao, "synapse.config.project.mapping");
        List<Project> mappedProjects = new ArrayList<Project>();
        if(mappedProjectIds != null) 
        {          
            if(mappedProjectIds.size() == 1 && "-1".equals(mappedProjectIds.get(0))) {
                List<Project> projects = projectManager.getProjects();
                if(projects != null && projects.size() > 0) {
                    for(Project project : projects) { 
                        mappedProjects.add(project);
                    }
                }
            } else {
                 for(String projectId : mappedProjectIds)
                 {
                     // Ids that match no project are skipped.
                     Project project = projectManager.getProjectObj(Long.valueOf(projectId.trim()));
                     if(project != null)
                         mappedProjects.add(project);
                 }
                }
        } else
        {
            // With no ConfigMap row, mappedProjects stays empty and no links are created.
            log.info("Project mapping is null in Synapse");
        }
        // Searches ignore permissions, so requirements in every mapped project are found.
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if(mappedProjects != null && mappedProjects.size() > 0) 
        {
            log.info("Projects are " + mappedProjects);
            for(Project project : mappedProjects) {
                List<Issue> requirements = getRequirements(ao, user, project);
                if(requirements != null && requirements.size() > 0) {
                    log.info("No. of requirements found for the " + project +" is "+requirements.size());
                    for(Issue requirement : requirements) {
                        // An InvalidDataException is logged for that requirement and the loop goes
                        // on; any other exception ends the upgrade.
                        try {
                            handleRequirementRelation(ao, requirement);
                        } catch(InvalidDataException e) {
                            log.debug(e.getMessage(), e);
                            log.error(e);
                        }
                    }
                }
            }
        } else 
        {
            log.info("No Project mapping found");
        }
        log.info("Synapse AO upgrade - Requirement Link entiry; Version:"+getModelVersion()+" - Completed successfully");
        
    }

    /**
     * Builds JQL of the form (issuetype = A OR issuetype = B) AND project = KEY from the
     * configured requirement type names, re-reading that configuration for each project. With no
     * configured types, or after a SearchException, it returns an empty list and the project is
     * skipped.
     */
    private List<Issue> getRequirements(ActiveObjects ao, ApplicationUser user,
            Project project) {
        SearchResults searchResults = null;
        List<String> reqTypes = getPropertyValues(ao, SynapseIssueType.REQUIREMENT.getKey());
        
        JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
        if(reqTypes != null && reqTypes.size() > 0) {
            // sub and endsub wrap the OR chain in parentheses so that it binds before the AND
            // project clause.
            jqlClauseBuilder.sub();
            jqlClauseBuilder.issueType(reqTypes.get(0));
            for(int index = 1; index < reqTypes.size(); index ++) {
                jqlClauseBuilder.or().issueType(reqTypes.get(index));
            }
            jqlClauseBuilder.endsub();
            
            Query query = jqlClauseBuilder.and().project(project.getKey()).buildQuery();
            // The unlimited filter returns all matching issues in one page.
            PagerFilter pagerFilter = PagerFilter.getUnlimitedFilter();
            try {
                searchResults = searchService.searchOverrideSecurity(user, query, pagerFilter);
            } catch(SearchException e) {
                log.error("Requirement search failed for the project " + project.getKey() + "; its requirements are skipped", e);
            }
        }
        if(searchResults != null)
            return searchResults.getIssues();
        else
            return Collections.emptyList();
        
    }

    /**
     * Finds this requirement's link rows as child, lowest id first, and decides from the first row
     * only. A parent of 0 means the default relation already exists, so nothing is done; a parent
     * that still resolves to an issue is kept. A parent that no longer exists, or the lack of any
     * row, leads to a new row with parent 0. Example: rows (id 5, parent 0) and (id 9, parent 42)
     * make it return at once. A row whose parent is gone is left in place, so that requirement
     * ends up with two links.
     */
    private void handleRequirementRelation(ActiveObjects ao, Issue requirement) throws InvalidDataException
    {
        log.info("Processing requirement " + requirement.getKey());
        RequirementLink[] reqLinks = ao.find(RequirementLink.class,
                net.java.ao.Query.select().where("CHILD_REQ = ?", requirement.getId()).order("ID ASC"));
        if (reqLinks != null && reqLinks.length > 0) {
            if (reqLinks[0].getParentReq() == 0) {
                return;
            }
            Issue parentIssue = issueManager.getIssueObject(reqLinks[0].getParentReq());
            if (parentIssue == null) {
                log.info("Parent issue is null. Creating default relation for the requirement " + requirement.getKey());
                // SEQUENCE and SEQ_BALANCER are given the SequenceEntity defaults explicitly.
                ao.create(RequirementLink.class, new DBParam("PARENT_REQ", 0L), new DBParam("CHILD_REQ", requirement.getId()),
                        new DBParam("SEQUENCE", 0), new DBParam("SEQ_BALANCER", 1024));
            }
        } else {
            log.info("No relation found. Creating default relation for the requirement " + requirement.getKey());
            ao.create(RequirementLink.class, new DBParam("PARENT_REQ", 0L), new DBParam("CHILD_REQ", requirement.getId()),
                    new DBParam("SEQUENCE", 0), new DBParam("SEQ_BALANCER", 1024));
        }
    
    }   
    
    /**
     * Reads the first ConfigMap row with this key and splits its value on commas, trimming each
     * part. It returns null when no row exists and an empty list when the value is null. For the
     * requirement issue-type key, each id is replaced by its issue type name and unknown ids are
     * dropped: "10001, 10002" with only 10001 known gives one name.
     */
    private List<String> getPropertyValues(ActiveObjects ao, String key) {
        ConfigMap[] configMappings = ao.find(ConfigMap.class, net.java.ao.Query.select().where("KEY = ?", key));
        if(configMappings != null && configMappings.length > 0) {
            String value = configMappings[0].getValue();
            if (SynapseIssueType.REQUIREMENT.getKey().equals(key)) {
                // Issue type ids are mapped to names; toString drops the surrounding brackets
                List<String> transformedValues = new ArrayList<String>() {
                    @Override
                    public String toString() {
                        // AbstractCollection.toString gives "[a, b]", so cutting the first and
                        // last characters yields "a, b", and an empty list yields "".
                        String retStr = super.toString();
                        return retStr.substring(1, retStr.length() - 1);
                    }
                };
                if (value != null) {
                    List<String> values = Arrays.asList(value.split(","));
                    for (String v : values) {
                        String transformedValue = getIssueTypeNameById(v.trim());
                        if (transformedValue != null) {
                            transformedValues.add(transformedValue);    
                        }
                    }
                }
                return transformedValues;
            } else {
                List<String> toReturn = new ArrayList<String>();
                if (value != null) {
                    List<String> values = Arrays.asList(value.split(","));
                    for (String v : values) {
                        toReturn.add(v.trim());
                    }
                }
                return toReturn;
            }
        }
        return null;
    }
    
    /**
     * Scans all issue types and compares ids as strings; it returns null when none matches, and
     * getPropertyValues then leaves that id out.
     */
    private String getIssueTypeNameById(String issuetypeId) {
        log.info("Looking up issuetypename for id :"+issuetypeId);
        Collection<IssueType> issueTypes = ComponentAccessor.getConstantsManager().getAllIssueTypeObjects();
        for (IssueType issueType : issueTypes) {
            if (issueType.getId().equals(issuetypeId.trim())) {
                return issueType.getName();
            }
        }
        return null;
    }

}
