/*
 * Offers the built-in Jira columns that a defect matrix can group by on either axis, and resolves
 * an axis name to one of them. getXAxisLegends and getYAxisLegends ask the FieldManager for the
 * navigable fields the given user may see. They drop custom fields and keep those whose column CSS
 * class is one of seven values. getXAxisField and getYAxisField call the matching list method and
 * return the field whose CSS class equals the name, ignoring case.
 */
package com.zalviria.synapse.report.defects;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashSet;
import java.util.Set;

public class AxisLegend {
    
    /**
     * Returns a new set on each call, or null when the FieldManager throws FieldException, so
     * callers must check for null. The CSS class kept here is the same key the report handler
     * switches on when it buckets defects.
     */
    public static Set<NavigableField> getXAxisLegends(ApplicationUser user){
        Set<NavigableField> filteredFields = null;
        try {
            FieldManager fieldManager = ComponentAccessor.getFieldManager();
            Set<NavigableField> allJiraFields = fieldManager.getAvailableNavigableFields(user);
            filteredFields = new HashSet<>();
            for(NavigableField field : allJiraFields){
                if(!fieldManager.isCustomField(field)){
                    String cssClass = field.getColumnCssClass();
                    // A CSS class outside the seven cases matches no case and is left out of the
                    // set.
                    switch(cssClass) {
                        case "versions":
                        case "assignee":
                        case "components":
                        case "fixVersions":
                        case "priority":
                        case "reporter":
                        case "status":
                            filteredFields.add(field);
                            break;
                    }
                }
            }
        } catch (FieldException e) {
            e.printStackTrace();
            filteredFields = null;
        }
        return filteredFields;
    }
    
    /**
     * Applies the same field filter as getXAxisLegends, so both axes offer the same choices.
     */
    public static Set<NavigableField> getYAxisLegends(ApplicationUser user){
        Set<NavigableField> filteredFields = null;
        try {
            FieldManager fieldManager = ComponentAccessor.getFieldManager();
            Set<NavigableField> allJiraFields = fieldManager.getAvailableNavigableFields(user);
            filteredFields = new HashSet<>();
            for(NavigableField field : allJiraFields){
                if(!fieldManager.isCustomField(field)){
                    String cssClass = field.getColumnCssClass();
                    switch(cssClass) {
                        case "versions":
                        case "assignee":
                        case "components":
                        case "fixVersions":
                        case "priority":
                        case "reporter":
                        case "status":
                            filteredFields.add(field);
                            break;
                    }
                }
            }
        } catch (FieldException e) {
            e.printStackTrace();
            filteredFields = null;
        }
        return filteredFields;
    }
    
    /**
     * Example: the name "FixVersions" matches the field whose CSS class is "fixVersions". Returns
     * null when the name matches none of the kept fields or when the legend lookup returned null.
     */
    public static NavigableField getXAxisField(String name, ApplicationUser user) {
        Set<NavigableField> xFields = getXAxisLegends(user);
        if(xFields != null) {
            for(NavigableField field : xFields) {
                String cssClass = field.getColumnCssClass();
                if(name.equalsIgnoreCase(cssClass)) {
                    return field;
                }
            }
        }
        return null;
        
    }
    
    public static NavigableField getYAxisField(String name, ApplicationUser user) {
        Set<NavigableField> yFields = getYAxisLegends(user);
        if(yFields != null) {
            for(NavigableField field : yFields) {
                String cssClass = field.getColumnCssClass();
                if(name.equalsIgnoreCase(cssClass)) {
                    return field;
                }
            }
        }
        return null;  
    }
}
