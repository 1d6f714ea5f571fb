/*
 * Adds the data for a project filter bar to the base requirement suite panel context. The parent
 * builds the map first and supplies projectKey, projectManager and i18nHelper. If that key
 * resolves to a project, this class adds three labelled filter sets: an empty first set, the
 * project's versions and its components. It also adds a filter component bean that carries the
 * user's saved requirement filters.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapserm.service.RequirementService;
import com.zalviria.synapserm.service.RequirementSuiteService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class RequirementSuiteContextProvider extends com.zalviria.synapserm.web.panel.RequirementSuiteContextProvider {

	final private static Logger log = Logger.getLogger(RequirementSuiteContextProvider.class);
	/**
	 * Supplies the current user's saved filters for the project; it is read only inside
	 * getContextMap.
	 */
	private final SynapseFilterService synapseFilterService;

	public RequirementSuiteContextProvider(RequirementService requirementService,
			RequirementSuiteService requirementSuiteService, ProjectManager projectManager, SearchService searchService,
			I18nHelper methodI18NHelper, SynapseConfig synapseConfig,
			com.zalviria.synapserm.helper.RequirementTreeHelper requirementTreeHelper,
			SynapseFilterService synapseFilterService) {
		super(requirementService, requirementSuiteService, projectManager, searchService, methodI18NHelper, synapseConfig, requirementTreeHelper);
		this.synapseFilterService = synapseFilterService;
	}

	@Override
	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		// The parent's map is reused. If its projectKey resolves to no project, the map is
		// returned exactly as the parent built it.
		Map<String, Object> contextMap = super.getContextMap(user, jiraHelper);
		String projectKey = (String) contextMap.get("projectKey");
		
		Project project = projectManager.getProjectByCurrentKey(projectKey);
		if (project != null) {
			// The first set is never filled here. It goes into the map empty, with the
			// filter1AfterPageLoad flag and the sprint label.
			Set<TreeFilterItem> filter1 = new LinkedHashSet<TreeFilterItem>();
			contextMap.put("filter1AfterPageLoad", "true");
			List<Project> projects = new ArrayList<Project>();
			projects.add(project);

			// The true argument asks Jira's VersionManager to include archived versions.
			Collection<Version> fixedVersions = ComponentAccessor.getVersionManager().getAllVersionsForProjects(projects,
					true);

			Set<TreeFilterItem> filter2 = new LinkedHashSet<TreeFilterItem>();
			if (fixedVersions != null && fixedVersions.size() > 0) {
				// Each version becomes an item keyed by its id as a string and valued by its name.
				// For example, id 10001 named 1.0 gives key "10001" and value "1.0". LinkedHashSet
				// keeps the order Jira returned.
				for (Version version : fixedVersions) {
					TreeFilterItem filter = new TreeFilterItem();
					filter.setKey(String.valueOf(version.getId()));
					filter.setValue(version.getName());
					filter2.add(filter);
				}
			}

			Set<TreeFilterItem> filter3 = new LinkedHashSet<TreeFilterItem>();
			Collection<ProjectComponent> components = project.getComponents();
			if (components != null && components.size() > 0) {
				// Components are mapped the same way as versions, with the id string as key and
				// the name as value.
				for (ProjectComponent component : components) {
					TreeFilterItem filter = new TreeFilterItem();
					filter.setKey(String.valueOf(component.getId()));
					filter.setValue(component.getName());
					filter3.add(filter);
				}
			}
			contextMap.put("filterEnabled", "true");
			contextMap.put("filter1Label", this.i18nHelper.getText("synapse.web.panel.req.filter.sprint.name"));

			contextMap.put("filter2Label", this.i18nHelper.getText("synapse.web.panel.req.filter.fix.version.name"));
			contextMap.put("filter3Label", this.i18nHelper.getText("synapse.web.panel.req.filter.component.name"));
			
			contextMap.put("filter1", filter1);
			contextMap.put("filter2", filter2);
			contextMap.put("filter3", filter3);
			// Describes the saved-filter widget for the requirement module; the callback setters
			// receive handler names as plain strings.
			SynapseFilterComponentDisplayBean filterComponent = new SynapseFilterComponentDisplayBean(
					this.i18nHelper.getText("synapse.filter.component.filter.label"));
			filterComponent.setContextPath(jiraHelper.getRequest().getContextPath());
			filterComponent.setProjectId(project.getId());
			filterComponent.setCategory("filter");
			filterComponent.setModule(SynapseFilterModuleEnum.REQUIREMENT);
			filterComponent.setAddFilterCallback("addTreeFilter");
			filterComponent.setEditFilterCallback("editRequirementFilter");
			filterComponent.setDeleteFilterCallback("deleteRequirementFilter");
			filterComponent.setClearFilterCallback("clearRequirementFilter");
			filterComponent.setFilterCallback("filterRequirement");
			try {

				// Saved filters are looked up by the user id as a string, the project id and the
				// requirement module name. A null result skips setFilters.
				List<SynapseFilterOutputBean> availableFilters = this.synapseFilterService.getFilters(String.valueOf(user.getId()),
						project.getId(), SynapseFilterModuleEnum.REQUIREMENT.getName());
				if (availableFilters != null) {
					filterComponent.setFilters(availableFilters);
				}
				contextMap.put("filterComponent", filterComponent);
			} catch (InvalidDataException e) {
				log.debug(e.getMessage(), e);
				log.error(e.getMessage());
			}
		}

		return contextMap;
	}

}
