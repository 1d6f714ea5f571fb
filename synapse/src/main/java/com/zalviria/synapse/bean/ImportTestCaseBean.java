/*
 * ImportBean variant that finds its issue type through the ConstantsManager by the name
 * SynapseIssueType.TEST_CASE and returns that constant's name. The lookup result is not
 * null-checked, so that issue type must exist.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.zalviria.synapse.constant.SynapseIssueType;

public class ImportTestCaseBean extends ImportBean {
    
    @Override
    public String getSynapseIssueType() {
        IssueConstant testCaseIssueConstant = ComponentAccessor.getConstantsManager().getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.TEST_CASE.getName());
        return testCaseIssueConstant.getName();
    }
    
}
