// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.customfields.impl;

import java.util.Date;

/** Stand-in for the host's DateTimeCFType (the issue-tracker host is served by no registry). */
public abstract class DateTimeCFType extends AbstractCustomFieldType<Date, Date> {
    public interface Visitor<X> extends AbstractCustomFieldType.Visitor<X> {
        X visitDateTime(DateTimeCFType dateTimeCustomFieldType);
    }
}
