/*
 * Clones a Jira issue through IssueService and returns the new issue, or null when validation, the
 * clone task or a reflective call fails. validateClone is found by reflection: the signature that
 * takes a map of custom-field copy options is tried first, then the one without it. The
 * asynchronous clone task is then polled through TaskManager until it ends, and the cloned issue
 * is read from the task result, by key or directly. The instance holds only injected services and
 * keeps no state between calls.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.bc.issue.CloneIssueCommand;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.IssueCloneParamBean;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

public class SynapseIssueCloneHelper {

    private final Logger log = Logger.getLogger(SynapseIssueCloneHelper.class);
    private final IssueService issueService;
    private final TaskManager taskManager;
    private final IssueManager issueManager;
    private final CustomFieldManager customFieldManager;

    public SynapseIssueCloneHelper(IssueService issueService, TaskManager taskManager, IssueManager issueManager, CustomFieldManager customFieldManager) {
        this.issueService = issueService;
        this.taskManager = taskManager;
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
    }

    /**
     * The summary is built from the bean: with prefix set, newSummary "Copy" and original summary
     * "Login" give "Copy Login"; without it, the summary is just "Copy". The attachment, subtask
     * and link flags are passed through unchanged.
     */
    public Issue clone(IssueCloneParamBean cloneParamBean) {
        /*
         * Uses reflection so that both the 7-parameter and the 6-parameter
         * validateClone signatures are supported.
         */

        IssueService.CloneValidationResult cloneValidationResult = null;

        Class<? extends IssueService> issueServiceClass = issueService.getClass();
        try {
            // The six-parameter form is tried only when this method does not exist. If it exists
            // but invoking it throws, cloneValidationResult stays null and clone returns null
            // without trying the other form.
            Method method = issueServiceClass.getMethod("validateClone", ApplicationUser.class, Issue.class, String.class, boolean.class, boolean.class, boolean.class, Map.class);
            try {
                String summary = "";
                if (cloneParamBean.isPrefix())
                    summary = cloneParamBean.getNewSummary() + " " + cloneParamBean.getIssue().getSummary();
                else
                    summary = cloneParamBean.getNewSummary();
                cloneValidationResult = (IssueService.CloneValidationResult) method.invoke(issueService, cloneParamBean.getUser(),
                        cloneParamBean.getIssue(), summary, cloneParamBean.isAttachments(),
                        cloneParamBean.isSubtasks(), cloneParamBean.isLinks(),
                        getCloneOptionSelections(customFieldManager.getCustomFieldObjects(cloneParamBean.getIssue().getProjectId(), cloneParamBean.getIssue().getIssueTypeId())));
            } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                log.debug(e.getMessage(), e);
                log.info(e.getMessage() + "; validateClone with 7 params");
            }
        } catch (NoSuchMethodException e) {
            log.debug(e.getMessage(), e);
            log.info(e.getMessage() + "; validateClone with 7 params");
            try {
                // This form takes no custom-field options.
                Method method = issueServiceClass.getMethod("validateClone", ApplicationUser.class, Issue.class, String.class, boolean.class, boolean.class, boolean.class);
                try {
                    String summary = "";
                    if (cloneParamBean.isPrefix())
                        summary = cloneParamBean.getNewSummary() + " " + cloneParamBean.getIssue().getSummary();
                    else
                        summary = cloneParamBean.getNewSummary();
                    cloneValidationResult = (IssueService.CloneValidationResult) method.invoke(issueService, cloneParamBean.getUser(),
                            cloneParamBean.getIssue(), summary, cloneParamBean.isAttachments(),
                            cloneParamBean.isSubtasks(), cloneParamBean.isLinks());
                } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException ie) {
                    log.debug(ie.getMessage(), ie);
                    log.info(ie.getMessage() + "; validateClone with 6 params");
                }
            } catch (NoSuchMethodException ie) {
                log.debug(ie.getMessage(), ie);
                log.info(ie.getMessage() + "; validateClone with 6 params");
            }
        }

        // A null result here covers both cases: neither signature was found, or the invocation
        // failed.
        if (cloneValidationResult != null && cloneValidationResult.isValid()) {
            IssueService.AsynchronousTaskResult result = issueService.clone(cloneParamBean.getUser(), cloneValidationResult);
            // An invalid task result skips the polling and ends in the final return null.
            if (result.isValid()) {
                try {
                    Long taskId = result.getTaskId();
                    TaskDescriptor<CloneIssueCommand.CloneIssueResult> currentTaskDescriptor;
                    // wait until the clone task has finished or was cancelled
                    do {
                        currentTaskDescriptor = taskManager.getTask(taskId);
                        if (!currentTaskDescriptor.isFinished() && !currentTaskDescriptor.isCancelled()) {
                            Thread.sleep(100);
                        }
                    } while (!currentTaskDescriptor.isFinished() && !currentTaskDescriptor.isCancelled());
                    // A cancelled or unsuccessful task goes to the else branch and returns null.
                    CloneIssueCommand.CloneIssueResult taskResult = currentTaskDescriptor.getResult();
                    Issue clonedIssue = null;
                    if (taskResult != null && taskResult.isSuccessful()) {
                        Class<? extends CloneIssueCommand.CloneIssueResult> taskResultClass = taskResult.getClass();
                        try {
                            // Prefers getIssueKey and reloads the issue through IssueManager, and
                            // falls back to getIssue when the result type lacks it. If getIssue is
                            // also missing, the exception thrown inside this catch reaches the
                            // outer handler and gives null.
                            Method method = taskResultClass.getMethod("getIssueKey");
                            String key = (String) method.invoke(taskResult);
                            clonedIssue = issueManager.getIssueObject(key);
                        } catch (NoSuchMethodException e) {
                            log.debug(e.getMessage(), e);
                            log.info(e.getMessage() + "; getIssueKey method");
                            Method method = taskResultClass.getMethod("getIssue");
                            Object issue = method.invoke(taskResult);
                            if (issue != null && issue instanceof Issue) {
                                clonedIssue = (Issue) issue;
                            }
                        }
                    } else {
                        return null;
                    }
                    return clonedIssue;
                } catch (Exception e) {
                    log.debug(e.getMessage(), e);
                    log.error(e.getMessage());
                }
            }
        }
        return null;
    }

    /*
     *  marks every given custom field to be copied on clone
     */

    private Map<CustomField, Optional<Boolean>> getCloneOptionSelections(List<CustomField> customFields) {
        // Maps each field to Optional.of(true), meaning copy it. An empty field list gives an
        // empty map, and a field listed twice is stored once.
        Map<CustomField, Optional<Boolean>> cloneOptionSelections = Maps.newHashMap();
        for (CustomField cf : customFields) {
            Optional<Boolean> cloneOptionSelection = Optional.of(true);
            cloneOptionSelections.put(cf, cloneOptionSelection);
        }
        return cloneOptionSelections;
    }

}
