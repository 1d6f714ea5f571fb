/*
 * Serves requirement pages. doShowDefects looks up the issue by currentReqKey and asks
 * RequirementService for its defects by issue id, leaving defects null when no issue has that key.
 * doShowReqTree only logs the key. Both return SUCCESS, even when the defect lookup throws
 * InvalidDataException, which is printed and swallowed, so the view can receive a null defect
 * list.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.RequirementService;

import java.util.List;

import org.apache.log4j.Logger;

public class RequirementMemberAction extends JiraWebActionSupport {
  private static final long serialVersionUID = 1L;
  private static final Logger log = Logger.getLogger(RequirementMemberAction.class);

  private String currentReqKey;
  /**
   * Null until doShowDefects finds the issue and the service returns its defects.
   */
  private List<Issue> defects;
  private RequirementService requirementService;
  private IssueManager issueManager;

  public RequirementMemberAction(
      RequirementService requirementService, 
      IssueManager issueManager) {
    this.requirementService = requirementService;
    this.issueManager = issueManager;
  }

  public String doShowDefects() {
    log.debug("Showing defects of Requirement " + currentReqKey);
    try {
      Issue issue = issueManager.getIssueByCurrentKey(currentReqKey);
      if (issue != null) {
        defects = requirementService.getDefects(issue.getId());
      }
    } catch (InvalidDataException e) {
      e.printStackTrace();
    }
    return SUCCESS;
  }
  
  public String doShowReqTree() {
    log.debug("Showing Requirement tree for " + currentReqKey);
    return SUCCESS;
  }

  public String getCurrentReqKey() {
    return currentReqKey;
  }

  public void setCurrentReqKey(String currentReqKey) {
    this.currentReqKey = currentReqKey;
  }

  public List<Issue> getDefects() {
    return defects;
  }

  public void setDefects(List<Issue> defects) {
    this.defects = defects;
  }

}
