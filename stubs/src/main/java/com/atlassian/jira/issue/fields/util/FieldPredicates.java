// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.fields.util;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.Predicate;

/** Stand-in for the host's FieldPredicates (the issue-tracker host is served by no registry). */
public class FieldPredicates {
    private FieldPredicates() {
    }

    /** Custom fields whose values are dates or date-times. */
    public static Predicate<Field> isCustomDateField() {
        return new Predicate<Field>() {
            public boolean evaluate(Field field) {
                return isDateType(typeOf(field));
            }
        };
    }

    /** Custom fields whose values are users (user pickers). */
    public static Predicate<Field> isCustomUserField() {
        return new Predicate<Field>() {
            public boolean evaluate(Field field) {
                return isUserType(typeOf(field));
            }
        };
    }

    /** Custom fields shown in the issue view's details block: neither date nor user fields. */
    public static Predicate<Field> isStandardViewIssueCustomField() {
        return new Predicate<Field>() {
            public boolean evaluate(Field field) {
                CustomFieldType type = typeOf(field);
                return field instanceof CustomField && !isDateType(type) && !isUserType(type);
            }
        };
    }

    private static CustomFieldType typeOf(Field field) {
        return field instanceof CustomField ? ((CustomField) field).getCustomFieldType() : null;
    }

    private static boolean isDateType(CustomFieldType type) {
        return type instanceof DateCFType || type instanceof DateTimeCFType;
    }

    private static boolean isUserType(CustomFieldType type) {
        String key = type == null ? null : type.getKey();
        return key != null && key.toLowerCase().endsWith("userpicker");
    }
}
