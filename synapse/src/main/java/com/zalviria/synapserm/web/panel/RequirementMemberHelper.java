/*
 * Renders a list of requirement issues as HTML with a fixed Velocity template. The static
 * getMemberHtml takes default Velocity params and adds the members, a relation label, the base URL
 * and an i18n helper. It then renders the template and holds no state between calls.
 */
package com.zalviria.synapserm.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RequirementMemberHelper {
	
	private static final Logger log = Logger.getLogger(RequirementMemberHelper.class);
	
	private static final String REQUIREMENT_MEMBER_VIEW_TEMPLATE =
        "/templates/web/panel/requirement/requirement-member-view.vm";
	
    /**
     * The relation string is passed to the template unchanged and also appears in the debug log,
     * so callers can tell the rendered lists apart.
     */
    public static String getMemberHtml(List<Issue> requirements, String relation, ApplicationProperties applicationProperties, I18nHelper i18n){
    	
    	final Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
    	velocityParams.put("members", requirements);
    	velocityParams.put("relation", relation);
    	velocityParams.put("baseurl", applicationProperties.getString("jira.baseurl"));
    	velocityParams.put("i18n", i18n);
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        // The template path is absolute from the classpath root, so an empty template directory is
        // passed.
        String html =	vm.getEncodedBody("", REQUIREMENT_MEMBER_VIEW_TEMPLATE, null,  velocityParams);
        log.debug("Generated Requirement member HTML for relation "+relation);
    	return html;
    } 


}
