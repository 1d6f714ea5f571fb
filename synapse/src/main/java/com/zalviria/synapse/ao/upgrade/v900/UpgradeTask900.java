/*
 * Upgrade task for model version 900 that works in two steps in a fixed order. First it copies
 * each requirement link whose parent and child issues both still exist into a ReqRelation row that
 * also stores each issue's project id. Then, for every project chosen by the project-mapping
 * setting, it searches for issues of the configured requirement types and, for each one, calls
 * PluginUtil.createChangeHistoryLog for its child requirement links and its test case links. The
 * project list and the requirement types are both read from ConfigMap rows through Active Objects.
 */
package com.zalviria.synapse.ao.upgrade.v900;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapserm.comparator.IssueComparator;
import com.zalviria.synapserm.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class UpgradeTask900 implements ActiveObjectsUpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask900.class);

	private final IssueManager issueManager;
	private final SearchService searchService;
	private final SynapseConfig synapseConfig;
	
	/**
	 * issueManager turns stored issue ids back into Issue objects, and searchService runs the
	 * per-project requirement searches.
	 */
	public UpgradeTask900(IssueManager issueManager, SearchService searchService, SynapseConfig synapseConfig) {
		this.issueManager = issueManager;
		this.searchService = searchService;
		this.synapseConfig = synapseConfig;
	}
	
	@Override
	public ModelVersion getModelVersion() {
		// Active Objects runs this task only when the stored model version is below 900.
		return ModelVersion.valueOf("900");
	}
	
	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		log.info("Running upgrade task 900");
		
		// Relation rows are created before any change history is written; an exception here stops
		// the task before createChangeLog runs.
		migrateRequirements(currentVersion, ao);
		
		log.warn("Migrated 900 successfully");
		
		createChangeLog(currentVersion, ao);
		
		log.info("Upgrade task 900 completed successfuly");
	}
	
	private void createChangeLog(ModelVersion currentVersion, ActiveObjects ao) {
		
		// Brings the main-package ConfigMap and TestcaseReqLink tables up to date before they are
		// queried below; these are the com.zalviria.synapse.ao types, not the copies in this
		// package.
		ao.migrate(com.zalviria.synapse.ao.ConfigMap.class);
		ao.migrate(com.zalviria.synapse.ao.TestcaseReqLink.class);
		
		log.debug(" Create Change log starts......");
		
		// This is either every project or only those listed in the mapping setting; an empty list
		// means no history is written.
		List<Project> projects = getProjects(ao);				
		log.debug("projects called ......"+projects);

		// Searches ignore permissions, so requirements in every mapped project are found.
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

		for(Project project : projects) {
			// Requirement issues of the project, sorted by IssueComparator; empty when no
			// requirement types are configured or the search fails.
			List<Issue> requirements = getRequirementsInJIRA(user, project, searchService, ao);
			log.debug("requirements called ......"+requirements);
			if(requirements != null && requirements.size() > 0) {
				for(Issue requirement : requirements) {
					
					//Requirement hierarchy linkage
					log.debug(" Requirement linkage starts......"+requirement.getKey());
					// Only links where this issue is the parent are read, in ascending SEQUENCE
					// order, so a link is reached once, through its parent, and only if that
					// parent is a requirement in a mapped project.
					com.zalviria.synapse.ao.RequirementLink[] requirementLinks = ao.find(com.zalviria.synapse.ao.RequirementLink.class,
							Query.select()
							.where("PARENT_REQ = ?",requirement.getId())
							.order("SEQUENCE ASC")
							);		
					
					if(requirementLinks != null && requirementLinks.length > 0) {
						for(com.zalviria.synapse.ao.RequirementLink requirementLink : requirementLinks) {
							Issue childReq = issueManager.getIssueObject(requirementLink.getChildReq());
	    					// Each child link is passed twice: parent first with 'Add Child
	    					// Requirement', then reversed with 'Add Parent Requirement'.
	    					PluginUtil.createChangeHistoryLog(requirement, childReq, "Add Child Requirement");
	    					PluginUtil.createChangeHistoryLog(childReq, requirement, "Add Parent Requirement");
						}
					}	
					
					
					//Requirement linkage with Test case starts
					log.debug(" Requirement linkage with Test case starts......"+requirement.getKey());
				    // Test case links for this requirement come in ascending ID order, and each
				    // one yields a single call with the requirement first and the test case issue
				    // second.
				    com.zalviria.synapse.ao.TestcaseReqLink[] tcrLinks = ao.find(com.zalviria.synapse.ao.TestcaseReqLink.class,Query.select().where(
				    		"REQ_ID = ?",
				    		requirement.getId())
				            .order("ID ASC"));
				    if(tcrLinks != null && tcrLinks.length > 0) {
						for(com.zalviria.synapse.ao.TestcaseReqLink tcrLink : tcrLinks) {
							Issue linkedTC = issueManager.getIssueObject(tcrLink.getTcId());
	    					PluginUtil.createChangeHistoryLog(requirement, linkedTC, "Add Test Cases");	
						}
				    }
				}
			}
		}

		log.debug(" Create Change log ends......");
	}
	
	/**
	 * Resolves the project-mapping setting: every ConfigMap row under the key
	 * synapse.config.project.mapping holds comma-separated project ids, and all rows are merged.
	 * For example, the values "10000, 10001" and "10002" give ["10000","10001","10002"], so only
	 * projects with those ids are returned, in the order the project manager lists them. With no
	 * mapping row the id list is empty, and so is the result.
	 */
	public List<Project> getProjects(ActiveObjects ao){
		log.debug("Get projects calling....");
		List<Project> mappedProjects = new ArrayList<>();
		List<Project> allProjects = ComponentAccessor.getProjectManager().getProjectObjects();
		log.debug("allProjects...."+allProjects);
		com.zalviria.synapse.ao.ConfigMap[] configMappings = ao.find(com.zalviria.synapse.ao.ConfigMap.class, 
		Query.select().where("KEY = ?", "synapse.config.project.mapping"));
		List<String> mappedProjectIds = new ArrayList<String>();
		for(com.zalviria.synapse.ao.ConfigMap configMap : configMappings) {
			// Each entry is trimmed so that ids written with a space after the comma still match
			// String.valueOf(project.getId()).
			String[] vArr = configMap.getValue().split(",");
	    	for(String v : vArr){
	    		mappedProjectIds.add(v.trim());
	    	}
		}
		log.debug("mappedProjectIds...."+mappedProjectIds);
    	// An entry of -1, or an entry equal to the key itself, selects all projects, and the
    	// unfiltered list is returned at once.
    	if(mappedProjectIds != null && (mappedProjectIds.contains("-1") || mappedProjectIds.contains("synapse.config.project.mapping"))) {
    		log.debug("selected all projects....");
    		return allProjects;
    	}
    	if(allProjects != null && mappedProjectIds != null) {
    		log.debug("selected only few projects....");
    		for(Project project : allProjects) {
    			log.debug("project : id "+project.getId());
    			log.debug("project : String.valueOf(project.getId()) "+String.valueOf(project.getId()));
    			log.debug("mappedProjectIds : id "+mappedProjectIds);
    			// Ids are compared as strings: project 10000 gives "10000", so an entry written as
    			// "010000" would not match it.
    			if(mappedProjectIds.contains(String.valueOf(project.getId()))) {
    				log.debug("Adding projects... "+project.getKey());
    				mappedProjects.add(project);
    			} else {
    				log.debug("not added projects key... "+project.getKey());
    				log.debug("not added projects id... "+project.getId());
    			}    			
    		}
    	}   	
    	return mappedProjects;
	}
	
	/**
	 * Migrate requirements to the new model 
	 * @param currentVersion
	 * @param ao
	 */
	private void migrateRequirements(ModelVersion currentVersion, ActiveObjects ao) {
		// Both tables must match their entity definitions before RequirementLink rows are read and
		// ReqRelation rows written.
		ao.migrate(com.zalviria.synapse.ao.RequirementLink.class);
		ao.migrate(ReqRelation.class);
		// All link rows are read at once, with no filter and no order.
		com.zalviria.synapse.ao.RequirementLink[] reqLinks = ao.find(com.zalviria.synapse.ao.RequirementLink.class);
		if(reqLinks != null && reqLinks.length > 0) {
			for(com.zalviria.synapse.ao.RequirementLink reqLink: reqLinks) {
				Issue parentIssue = issueManager.getIssueObject(reqLink.getParentReq());
				Issue childIssue = issueManager.getIssueObject(reqLink.getChildReq());						
				// A link whose parent or child id no longer resolves to an issue is skipped,
				// because ReqRelation needs all four id columns to be non-null.
				if(parentIssue != null && childIssue != null) {
					log.debug("Migrating parent '"+parentIssue.getKey()+"' and child '"+childIssue.getKey()+"'");
					// SEQUENCE and SEQ_BALANCER are not set, so each new row takes the defaults 0
					// and 1024 from SequenceEntity; the project ids come from the issues, not from
					// the link row.
					ao.create(ReqRelation.class, new DBParam("PARENT", reqLink.getParentReq()),
							new DBParam("CHILD", reqLink.getChildReq()),
							new DBParam("PARENT_PROJECT", parentIssue.getProjectId()),
							new DBParam("CHILD_PROJECT", childIssue.getProjectId()));	
				}
			}
		}	
	}
    
    /**
     * Finds the issues of the configured requirement types in one project. For instance, a setting
     * value of "10001, 10005" becomes the types 10001 and 10005, and the query asks for issue type
     * in those values and project equal to the project's key.
     */
    private List<Issue> getRequirementsInJIRA(ApplicationUser user, Project project, SearchService searchService, ActiveObjects ao){
    	log.debug("Getting requirement issues from jira....");
    	SearchResults searchResults = null;
    	
    	JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
    	
    	//Getting list of configured Requirement IDs
    	com.zalviria.synapse.ao.ConfigMap[] configMappings = ao.find(com.zalviria.synapse.ao.ConfigMap.class, 
		Query.select().where("KEY = ?", SynapseIssueType.REQUIREMENT.getKey()));    	
    	com.zalviria.synapse.ao.ConfigMap configMap = null;
    	log.debug("configMappings ...."+configMappings);
		if(null != configMappings && configMappings.length > 0) {
			// Only the first matching row is used; any further rows with the same key are ignored.
			configMap = configMappings[0];
	    	log.debug("configMap ...."+configMap);
	    	log.debug("Requirement ids ...."+configMap.getValue());
			String[] vArr = configMap.getValue().split(",");
	    	List<String> values = new ArrayList<String>();
			for(String v : vArr){
				values.add(v.trim());
			}
			List<String> typeIds = values;
	    	String[] requirementTypes = null;
	    	if(typeIds != null && typeIds.size() > 0) {
		    	requirementTypes = new String[typeIds.size()];
		    	int counter = 0;
		    	for(String id : typeIds) {
		    		requirementTypes[counter++] = id;
		    	}    	    		
	    	}		
			log.debug("requirementTypes...."+requirementTypes);
	    	if(requirementTypes != null && requirementTypes.length > 0) {	  		
	    		jqlClauseBuilder.issueType(requirementTypes);    		
	    		com.atlassian.query.Query query = jqlClauseBuilder.and().project(project.getKey()).buildQuery();
	    		// The unlimited filter returns every match in one page, so a large project's
	    		// requirements are all loaded at once.
	    		PagerFilter pagerFilter = PagerFilter.getUnlimitedFilter();
	    		try {
					searchResults = searchService.searchOverrideSecurity(user, query, pagerFilter);
					log.debug("searchResults...."+searchResults);
				} catch (SearchException e) {
					log.error("Requirement search failed for the project " + project.getKey() + "; its requirements are skipped", e);
				}
	    	}	    	
		    if (searchResults != null) {
	        	List<Issue> issues = searchResults.getIssues();
	            // The result list is sorted in place by IssueComparator before it is returned.
	            Collections.sort(issues, new IssueComparator());
	            return issues;
	        } else {
				return Collections.emptyList();
	        }
		} else {
			// Without a requirement type setting, no project is searched and nothing is returned.
			return Collections.emptyList();
		}
    }
    
}
