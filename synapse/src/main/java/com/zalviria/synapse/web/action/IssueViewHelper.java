/*
 * Renders a list of issues to HTML through the issue-view Velocity template, adding the issues and
 * an I18nHelper to Jira's default Velocity parameters.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.velocity.VelocityManager;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IssueViewHelper {

    private static final String ISSUE_VIEW_RENDERER_TEMPLATE = "/templates/web/view/issue-view.vm";
    private static final Logger log = Logger.getLogger(IssueViewHelper.class);

    public String getHtml(List<Issue> issues) {
        log.debug("Building html for view for issues : " + issues);
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("issues", issues);
        // Template text is translated for the currently logged-in user rather than for a fixed
        // locale.
        velocityParams.put("i18n", ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()));
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        String html = vm.getEncodedBody("", ISSUE_VIEW_RENDERER_TEMPLATE, null, velocityParams);
        log.debug("Returning html : " + html);
        return html;
    }
}
