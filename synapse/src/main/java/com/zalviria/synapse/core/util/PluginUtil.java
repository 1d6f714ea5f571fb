/*
 * Static helpers that decide whether a Jira issue matches a tree item's sprint, fix version and
 * component filters, plus a plugin key lookup and timestamp formatting. getFilters turns the three
 * comma-separated filter fields of a TreeItem into TreeFilterItem entries keyed by
 * CommonConstant.SPRINT, FIX_VERSION and COMPONENT. isFilterPassed checks an issue against such a
 * list and calls getSprint to read the issue's sprint. The Jira version and component managers are
 * fetched once, when the class is initialised, and every call shares them.
 */
package com.zalviria.synapse.core.util;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapse.core.tree.bean.TreeItem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PluginUtil{
	
	private static final Logger log = Logger.getLogger(PluginUtil.class);
	private static VersionManager versionManager = ComponentAccessor.getVersionManager();
	private static ProjectComponentManager projectComponentManager = ComponentAccessor.getProjectComponentManager();
	
	/**
	 * This method is responsible for calculate whether all filters are matching with Issue.
	 * If all filters matches then it will return 'true' otherwise false.
	 * 
	 * @param issue
	 * @param filters
	 * @return true if the issue passes the filters
	 */
	public static boolean isFilterPassed(Issue issue, Collection<TreeFilterItem> filters) {
		// A null issue never passes, even when there are no filters.
		if (issue == null) return false;
		
		boolean filterSprint = false;
		boolean filterFixVersion = false;
		boolean filterComponent = false;
		
		boolean sprintFilterAvailable = false;
		boolean fvFilterAvailable = false;
		boolean compFilterAvailable = false;
		
		// Values of one key are ORed: any matching value sets that key's flag, and a non-matching
		// value never clears it.
		if(filters != null && filters.size() > 0){
			for (TreeFilterItem filterItem : filters) {				
				switch (filterItem.getKey()) {
					case CommonConstant.SPRINT:
						sprintFilterAvailable = true;
						Sprint sprint = getSprint(issue);
						// Only the issue's first sprint, as returned by getSprint, is compared. A
						// value that is not a number makes Long.valueOf throw
						// NumberFormatException out of this method.
						if(sprint != null && sprint.getId().equals(Long.valueOf(filterItem.getValue())))
							filterSprint = true;
						break;
					case CommonConstant.FIX_VERSION:
						fvFilterAvailable = true;
						// If the id names no version, the flag is left unchanged, so this value
						// cannot match.
						Version version = versionManager.getVersion(Long.valueOf(filterItem.getValue()));
						if (version != null){
							if(issue.getFixVersions() != null && issue.getFixVersions().size() > 0){
								for (Version issueVersion : issue.getFixVersions()) {
									if(issueVersion.getId().equals(version.getId())){
										filterFixVersion = true;
										break;
									}
								}
							}
						}
						break;
	
					case CommonConstant.COMPONENT:
						compFilterAvailable = true;
						ProjectComponent component = projectComponentManager.getProjectComponent(Long.valueOf(filterItem.getValue()));
						if (component != null){
							if(issue.getComponents() != null && issue.getComponents().size() > 0){
								for (ProjectComponent issueComponent : issue.getComponents()) {
									if(issueComponent.getId().equals(component.getId())){
										filterComponent = true;
										break;
									}
								}
							}
						}
						break;
				}
			}
			
			//if all filters configured for the tree then, we should calculate all configured filters
			if(sprintFilterAvailable && fvFilterAvailable && compFilterAvailable){
				return filterSprint && filterFixVersion && filterComponent;
			}else if(sprintFilterAvailable && fvFilterAvailable){
				return filterSprint && filterFixVersion;
			}else if(sprintFilterAvailable && compFilterAvailable){
				return filterSprint && filterComponent;
			}else if(fvFilterAvailable && compFilterAvailable){
				return filterFixVersion && filterComponent;
			}else if(fvFilterAvailable){
				return filterFixVersion;
			}else if(sprintFilterAvailable){
				return filterSprint;
			}else{
				return filterComponent;
			}
		}else{
			// A null or empty filter list lets every non-null issue pass. getFilters returns null
			// when a tree item has no filters.
			return true;
		}
	}	
		
	/**
	 * This method will provide the Plugin Key.
	 * 
	 * @return plugin key
	 */
	public static String getPluginKey(){
		return CommonConstant.PLUGIN_KEY;
	}
	
	public static Sprint getSprint(Issue issueObject) 
	{
		// The logged-in user decides which custom fields are available for the issue.
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		
		try {
            Set<CustomField> customFieldSet = ComponentAccessor.getFieldManager().getAvailableCustomFields(user, issueObject);
            Object[] cfsobjs = customFieldSet.toArray();
            for (Object cfsobj : cfsobjs) {
                if (cfsobj instanceof CustomField) {
                    final CustomField cusfield = (CustomField)cfsobj;
                    String field = cusfield.getName();                  
                    // The Sprint field is found by name, ignoring case. The first such field with
                    // a non-empty value decides the result.
                    if (field.equalsIgnoreCase("Sprint")) {
                        final List<Sprint> cfValues = (List<Sprint>) issueObject.getCustomFieldValue(cusfield);
                        if (cfValues != null && cfValues.size() > 0) {
                            // Returns the first sprint in the list; later sprints are ignored.
                            for (final Sprint sprint : cfValues) {
                            	return sprint;
                            }
                        }
                    }
                }
            }
        } catch (FieldException e) {
        	log.debug(e.getMessage(), e);
            log.error(e.getMessage());
        }
		// Null when no Sprint field has a value or when the field lookup failed.
		return null;
	}
	
	public static List<TreeFilterItem> getFilters(TreeItem treeItem) {
		List<TreeFilterItem> filters = new ArrayList<TreeFilterItem>();
		
		// Field 1 holds sprint ids, field 2 fix version ids and field 3 component ids, each
		// comma-separated. A blank field adds nothing.
		if(StringUtils.isNotBlank(treeItem.getFilterItem1())){
			// Values are trimmed: "1, 2" yields "2", which Long.valueOf in isFilterPassed
			// accepts.
			String[] filterValues = treeItem.getFilterItem1().split(",");
			for (String value : filterValues) {
				TreeFilterItem filter = new TreeFilterItem();
				filter.setKey(CommonConstant.SPRINT);
				filter.setValue(value.trim());
				filters.add(filter);
			}
		}
		
		if(StringUtils.isNotBlank(treeItem.getFilterItem2())){
			String[] filterValues = treeItem.getFilterItem2().split(",");
			for (String value : filterValues) {
				TreeFilterItem filter = new TreeFilterItem();
				filter.setKey(CommonConstant.FIX_VERSION);
				filter.setValue(value.trim());
				filters.add(filter);
			}
		}
		
		if(StringUtils.isNotBlank(treeItem.getFilterItem3())){
			String[] filterValues = treeItem.getFilterItem3().split(",");
			for (String value : filterValues) {
				TreeFilterItem filter = new TreeFilterItem();
				filter.setKey(CommonConstant.COMPONENT);
				filter.setValue(value.trim());
				filters.add(filter);
			}
		}
		
		// Returns null rather than an empty list when nothing was configured, and isFilterPassed
		// treats null as no filtering.
		if(filters.size() == 0) return null;;			
		return filters;
	}

    public static String format(Timestamp timestamp, DateTimeFormatter dateTimeFormatter)
    {
        // A null timestamp becomes an empty string instead of reaching the formatter.
        if(timestamp != null)
        {
            return dateTimeFormatter.format(new Date(timestamp.getTime()));
        }
        else
        {
            return "";
        }
    }
}
