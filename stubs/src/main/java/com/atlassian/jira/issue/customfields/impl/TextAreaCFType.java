package com.atlassian.jira.issue.customfields.impl;

/** Stand-in for the host's TextAreaCFType (the issue-tracker host is served by no registry). */
public abstract class TextAreaCFType extends AbstractCustomFieldType<String, String> {
    @Override
    public String getSingularObjectFromString(String string) {
        return string;
    }

    @Override
    public String getStringFromSingularObject(String singularObject) {
        return singularObject;
    }
}
