/*
 * Maps a custom field type key to a new processor instance on every call, with no caching. The
 * date and date-time processors receive the formatter factory and date field format given to the
 * constructor. The other processors are built with no arguments. Keys match case-insensitively and
 * as whole strings, so "multiselect" never falls into the "select" branch. An unknown key yields
 * null, so callers must check the result before use.
 */
package com.zalviria.synapserm.customfields.processor;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.util.DateFieldFormat;

public class CustomFieldValueProcessorFactory {
    /**
     * Kept only to be handed on to the date-based processors created below.
     */
    private DateTimeFormatterFactory dateTimeFormatterFactory;
    private DateFieldFormat dateFieldFormat;
    private DateTimeFormatter dateTimeFormater = null;

    public CustomFieldValueProcessorFactory(DateTimeFormatterFactory dateTimeFormatterFactory, DateFieldFormat dateFieldFormat){
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.dateFieldFormat = dateFieldFormat;
        // A null factory is skipped here, but it is still passed to DatePickerCFValueProcessor,
        // whose constructor calls formatter() on it at once. A "datepicker" request therefore
        // needs a non-null factory.
        if (dateTimeFormatterFactory != null) {
            dateTimeFormater = dateTimeFormatterFactory.formatter().forLoggedInUser();
        }
    }
    /**
     * A null cfType throws NullPointerException on the first comparison; "DatePicker" or
     * "DATEPICKER" both select the date picker branch.
     */
    public CustomFieldValueProcessor getCustomFieldValueProcessor(String cfType) {
        CustomFieldValueProcessor customFieldValueProcessor = null;

        if(cfType.equalsIgnoreCase("datepicker")){
            customFieldValueProcessor = new DatePickerCFValueProcessor(dateTimeFormatterFactory, dateFieldFormat);

        } else if(cfType.equalsIgnoreCase("datetime")){
            customFieldValueProcessor = new DateTimeCFValueProcessor(dateTimeFormatterFactory, dateFieldFormat);

        } else if(cfType.equalsIgnoreCase("float")){
            customFieldValueProcessor = new FloatCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("textfield")){
            customFieldValueProcessor = new TextFieldCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("textarea")){
            customFieldValueProcessor = new TextAreaCFValueProcessor();

        } else if (cfType.equalsIgnoreCase("multicheckboxes")) {
            customFieldValueProcessor = new MultiCheckBoxCFValueProcessor();

        } else if (cfType.equalsIgnoreCase("radiobuttons")) {
            customFieldValueProcessor = new RadioButtonsCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("select")){
            customFieldValueProcessor = new SelectCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("multiselect")){
            customFieldValueProcessor = new MultiSelectCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("cascadingselect")){
            customFieldValueProcessor = new CascadingSelectCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("url")){
            customFieldValueProcessor = new URLCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("userpicker")){
            customFieldValueProcessor = new UserPickerCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("multiuserpicker")){
            customFieldValueProcessor = new MultiUserPickerCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("version")){
            customFieldValueProcessor = new VersionCFValueProcessor();

        } else if (cfType.equalsIgnoreCase("multiversion")) {
            customFieldValueProcessor = new MultiVersionCFValueProcessor();

        } else if (cfType.equalsIgnoreCase("project")) {
            customFieldValueProcessor = new ProjectCFValueProcessor();

        } else if (cfType.equalsIgnoreCase("readonlyfield")) {
            customFieldValueProcessor = new ReadOnlyFieldCFValueProcessor();

        } else if (cfType.equalsIgnoreCase("grouppicker")) {
            customFieldValueProcessor = new GroupPickerCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("multigrouppicker")){
            customFieldValueProcessor = new MultiGroupCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("gh-epic-label")){
            customFieldValueProcessor = new GHEpicLabelCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("gh-sprint")){
            customFieldValueProcessor = new GHSprintCFValueProcessor();

        } else if(cfType.equalsIgnoreCase("gh-epic-status")) {
        	customFieldValueProcessor = new GHEpicStatusCFValueProcessor();
        	
        } else if(cfType.equalsIgnoreCase("gh-epic-link")) {
        	customFieldValueProcessor = new GHEpicLinkCFValueProcessor();
        }

        // Null when no branch matched the given type key.
        return customFieldValueProcessor;
    }
}
