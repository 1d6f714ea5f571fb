/*
 * Answers configuration lookups from Jira's issue-type constants rather than from stored property
 * values. getCacheValue, getPropertyValue and getIssueTypeIds each resolve the issue type named by
 * SynapseIssueType.REQUIREMENT through the ConstantsManager and return its id. getPropertyValues
 * splits that id string on commas into a list. For the requirement key, it then maps each id back
 * to an issue-type name through getIssueTypeNameById. Both of those lists print as bare
 * comma-separated text.
 */
package com.zalviria.synapserm.config.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.zalviria.synapserm.config.SynapseConfig;
import com.zalviria.synapserm.constant.SynapseIssueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class DefaultSynapseConfig implements SynapseConfig {

    private static final Logger log = Logger.getLogger(DefaultSynapseConfig.class);

    @Override
    public List<String> getIssueTypeIds(String name) {
        List<String> ids = new ArrayList<String>();
        IssueConstant requirementIssueConstant = ComponentAccessor.getConstantsManager().getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.REQUIREMENT.getName());
        ids.add(requirementIssueConstant.getId());
        return ids;
    }

    @Override
    public List<String> getJIRAIssueTypeNames(String synapseName) {
        List<String> names = new ArrayList<String>();
        // Only the exact, case-sensitive name "Requirement" maps to a value; any other name yields
        // an empty list, and a null name throws NullPointerException because Java switches on
        // strings call hashCode.
        switch (synapseName) {
            case "Requirement":
                names.add(SynapseIssueType.REQUIREMENT.getName());
                break;
        }
        return names;
    }

    @Override
    public List<String> getPropertyValues(String key) {
        log.debug("Getting values from storage for Key : " + key);
        // Overrides toString to drop the surrounding brackets, so [10001, 10002] prints as "10001,
        // 10002" and an empty list prints as an empty string.
        List<String> values = new ArrayList<String>(){
            @Override
            public String toString() {
                String retStr = super.toString();
                return retStr.substring(1, retStr.length()-1);
            }
        };
        String pValue = getCacheValue(key);
        log.debug("Value fetched from cache :" + pValue);
        // Each comma-separated part is trimmed; "10001, 10002" becomes "10001" and "10002", and a
        // value with no comma gives a single element.
        String[] vArr = pValue.split(",");
        for (String v:vArr) {
            values.add(v.trim());
        }
        // For the requirement key the ids are replaced by issue-type names, and ids with no
        // matching issue type are dropped. The replacement list carries the same bracket-free
        // toString.
        if (SynapseIssueType.REQUIREMENT.getKey().equals(key)) {
            List<String> transformedValues = new ArrayList<String>(){
                @Override
                public String toString() {
                    String retStr = super.toString();
                    return retStr.substring(1, retStr.length()-1);
                }
            };
            for (String v : values) {
                String transformedValue = getIssueTypeNameById(v);
                if (transformedValue != null) {
                    transformedValues.add(transformedValue);
                }
            }
            values = transformedValues;
        }
        return values;
    }

    @Override
    public String getIssueTypeNameById(String issuetypeId) {
        log.debug("Looking up issuetypename for id :" + issuetypeId);
        Collection<IssueType> issueTypes = ComponentAccessor.getConstantsManager().getAllIssueTypeObjects();
        for (IssueType issueType : issueTypes) {
            if (issueType.getId().equals(issuetypeId.trim())) {
                return issueType.getName();
            }
        }
        return null;
    }

    /**
     * Despite the name, no cache is read here: each call asks the ConstantsManager for the
     * requirement issue type by name and returns its id.
     */
    private String getCacheValue(String key) {
        log.debug("Getting value from Cache for Key : " + key);
        IssueConstant requirementIssueConstant = ComponentAccessor.getConstantsManager().getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), SynapseIssueType.REQUIREMENT.getName());
        return requirementIssueConstant.getId();
    }

    @Override
    public String getPropertyValue(String key) {
        return getCacheValue(key);
    }

}
