/*
 * Maps a field key to a new processor for that field and holds date formatting helpers supplied at
 * construction. Each call creates a fresh processor, so callers share no processor state.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.util.DateFieldFormat;

public class JiraFieldValueProcessoryFactory {

	private DateTimeFormatterFactory dateTimeFormatterFactory;
	private DateFieldFormat dateFieldFormat;
    private DateTimeFormatter dateTimeFormater = null;
	
	public JiraFieldValueProcessoryFactory(DateTimeFormatterFactory dateTimeFormatterFactory, DateFieldFormat dateFieldFormat) {
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
		this.dateFieldFormat  = dateFieldFormat;
        // The formatter is bound to the user logged in when the factory is built; with a null
        // factory it stays null.
        if(dateTimeFormatterFactory != null) {
        	this.dateTimeFormater = dateTimeFormatterFactory.formatter().forLoggedInUser(); 
        }
    }
	
	public JiraFieldValueProcessor getJiraFieldValueProcessor(String jiraFieldKey){
		
		JiraFieldValueProcessor jiraFieldValueProcessor=null;
		// Keys match case-insensitively, so "FixVersions" and "fixversions" both give a
		// FixVersionValueProcessor. jiraFieldKey must not be null, since equalsIgnoreCase is
		// called on it.
		if(jiraFieldKey.equalsIgnoreCase("assignee"))
			jiraFieldValueProcessor=new AssigneeValueProcessor(); 
		else if(jiraFieldKey.equalsIgnoreCase("reporter"))
			jiraFieldValueProcessor=new ReporterValueProcessor();
		else if(jiraFieldKey.equalsIgnoreCase("summary"))
			jiraFieldValueProcessor=new SummaryValueProcessor();
		else if(jiraFieldKey.equalsIgnoreCase("description"))
			jiraFieldValueProcessor=new DescriptionValueProcessor();
		else if(jiraFieldKey.equalsIgnoreCase("versions"))
			jiraFieldValueProcessor=new AffectedVersionValueProcessor();
		else if(jiraFieldKey.equalsIgnoreCase("fixVersions"))
			jiraFieldValueProcessor=new FixVersionValueProcessor();
		else if(jiraFieldKey.equalsIgnoreCase("components"))
			jiraFieldValueProcessor=new ComponentsValueProcessor();
		else if(jiraFieldKey.equalsIgnoreCase("security"))
			jiraFieldValueProcessor=new SecurityValueProcessor();
		else if(jiraFieldKey.equalsIgnoreCase("labels"))
			jiraFieldValueProcessor=new LabelsValueProcessor();
		else if(jiraFieldKey.equalsIgnoreCase("issuetype"))
			jiraFieldValueProcessor=new IssueTypeValueProcessor();
		else if(jiraFieldKey.equalsIgnoreCase("status"))
			jiraFieldValueProcessor=new StatusValueProcessor();
		else if(jiraFieldKey.equalsIgnoreCase("resolution"))
			jiraFieldValueProcessor=new ResolutionValueProcessor();
		// Any key not listed returns null, so callers must check the result before use.
		return jiraFieldValueProcessor;
		
	}
}
