/*
 * Prepares the issue picker: request values such as the issue key, link type and name, callback
 * and action text are bound through the setters and handed to the view through the getters, while
 * doExecute sets the maximum number of results from configuration.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.service.ConfigService;

import org.apache.log4j.Logger;

public class IssuePickerAction extends JiraWebActionSupport{

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(IssuePickerAction.class);

    private String issueKey;
    private String serviceName;
    private String linkIssueType;
    private String linkIssueName;
    private String callback;
    private String actionText;
    private String maximumResults;
    private ConfigService configService;
    private final I18nHelper i18n;

    public IssuePickerAction(I18nHelper i18n,ConfigService configService) {
        this.i18n = i18n;
        this.configService = configService;
    }

    public String doExecute(){
        log.debug("Viewing " + linkIssueName  + " of " + issueKey);
        ConfigMapOutputBean configMapBean = configService.getConfigMapping("synapse.config.maximum.issue.results");
        // When the config entry is present and a whole number it replaces this default of 100.
        // Example: "250" gives "250", while "abc" or no entry gives "100"; a negative whole number
        // such as "-5" is taken as it stands.
        int maxiTestCase =100;
        if (configMapBean != null && configMapBean.getValue()!= null) {
            // A value that is not a whole number leaves the default in place.
            try {
                maxiTestCase = Integer.valueOf(configMapBean.getValue());
            } catch (NumberFormatException e) {
                log.warn("Invalid maximum issue results value: " + configMapBean.getValue());
            }
        }
        // Written on every execute, so any maximumResults value bound from the request is replaced
        // by the configured limit.
        maximumResults = Integer.toString(maxiTestCase);
        return SUCCESS;
    }
    
    public String getLinkIssueType() {
        return linkIssueType;
    }

    public String getLinkIssueName() {
        return linkIssueName;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setLinkIssueType(String linkIssueType){
        this.linkIssueType = linkIssueType;
    }

    public void setLinkIssueName(String linkIssueName){
        this.linkIssueName = linkIssueName;
    }
    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }
    public String getActionText() {
        // Without an action text from the request, the translated default link label is used.
        if (actionText != null) {
            return actionText;
        }
        return i18n.getText("synapse.web.panel.label.ip.link");
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public String getMaximumResults() {
        return maximumResults;
    }

    public void setMaximumResults(String maximumResults) {
        this.maximumResults = maximumResults;
    }
}
