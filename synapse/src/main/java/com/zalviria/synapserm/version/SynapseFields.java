/*
 * Collects the test-case, child-requirement and parent-requirement keys of an issue as string
 * lists, which are either stored through setters or rebuilt from Jira change history. The
 * no-argument getters create and keep an empty list on first read, so callers never receive null
 * and can add to the list they get back. The Issue-taking overloads build a fresh local list on
 * each call from the named history fields. They leave the stored lists and the constructor's issue
 * untouched.
 */
package com.zalviria.synapserm.version;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SynapseFields {
	private List<String> testCases;
	private List<String> childRequirements;
	private List<String> parentRequirements;
	/**
	 * Kept from the constructor; the history-based getters use the Issue passed to them instead.
	 */
	private Issue issue;
	private static final Logger log = Logger.getLogger(SynapseFields.class);


	public SynapseFields(Issue issue)
	{
		this.issue=issue;
	}
	
	public void setTestCases(List<String> testCases)
	{
		this.testCases=testCases;
	}
	
	/**
	 * Creates and stores the list on first call, so items added to the returned list remain in
	 * this object.
	 */
	public List<String> getTestCases()
	{
		if(testCases==null)
		{
			testCases=new ArrayList<String>();
		}
		return testCases;
	}
	/**
	 * Applies every "Add Test Cases" item before any "Remove Test Cases" item, not in time order.
	 * Example: the history add T1, remove T1, add T1 gives [T1, T1] after the adds, and the one
	 * removal then leaves [T1].
	 */
	public List<String> getTestCases(Issue issue)
	{
		List<String> testCases=new ArrayList<String>();
		List<ChangeItemBean> itembeans=ComponentAccessor.getChangeHistoryManager().getChangeItemsForField(issue, "Add Test Cases");
		for(ChangeItemBean itemBean:itembeans)
		{
			log.debug("field"+itemBean.getField());
			log.debug("field value"+itemBean.getToString());
			// Only items whose field name matches exactly are counted, and the value added is the
			// item's new-value text.
			if(itemBean.getField().equals("Add Test Cases"))
			{
				testCases.add(itemBean.getToString());
			}
		}
		itembeans=ComponentAccessor.getChangeHistoryManager().getChangeItemsForField(issue, "Remove Test Cases");
		for(ChangeItemBean itemBean:itembeans)
		{
			log.debug("field"+itemBean.getField());
			log.debug("field value"+itemBean.getToString());
			if(itemBean.getField().equals("Remove Test Cases"))
			{
				// List.remove(Object) drops only the first equal entry, and a value that was never
				// added is ignored.
				testCases.remove(itemBean.getToString());
			}
		}
		return testCases;
	}
	
	public void setChildRequirements(List<String> childRequirements)
	{
		this.childRequirements=childRequirements;
	}
	public void setParentRequirements(List<String> parentRequirements)
	{
		this.parentRequirements=parentRequirements;
	}
	public List<String> getChildRequirements()
	{
		if(childRequirements==null)
		{
			childRequirements=new ArrayList<String>();
		}
		return childRequirements;
	}
	public List<String> getParentRequirements()
	{
		if(parentRequirements==null)
		{
			parentRequirements=new ArrayList<String>();
		}
		return parentRequirements;
	}
	/**
	 * Same add-then-remove replay as getTestCases(Issue), over the "Add Child Requirement" and
	 * "Remove Child Requirement" fields.
	 */
	public List<String> getChildRequirements(Issue issue)
	{
		List<String> childRequirements=new ArrayList<String>();
		List<ChangeItemBean> itembeans=ComponentAccessor.getChangeHistoryManager().getChangeItemsForField(issue, "Add Child Requirement");
		for(ChangeItemBean itemBean:itembeans)
		{
			log.debug("field"+itemBean.getField());
			log.debug("field value"+itemBean.getToString());
			if(itemBean.getField().equals("Add Child Requirement"))
			{
				childRequirements.add(itemBean.getToString());
			}
		}
		itembeans=ComponentAccessor.getChangeHistoryManager().getChangeItemsForField(issue, "Remove Child Requirement");
		for(ChangeItemBean itemBean:itembeans)
		{
			log.debug("field"+itemBean.getField());
			log.debug("field value"+itemBean.getToString());
			if(itemBean.getField().equals("Remove Child Requirement"))
			{
				childRequirements.remove(itemBean.getToString());
			}
		}
		return childRequirements;
	}
	/**
	 * Same replay again, over the parent-requirement add and remove fields.
	 */
	public List<String> getParentRequirements(Issue issue)
	{
		List<String> parentRequirements=new ArrayList<String>();
		List<ChangeItemBean> itembeans=ComponentAccessor.getChangeHistoryManager().getChangeItemsForField(issue, "Add Parent Requirement");
		for(ChangeItemBean itemBean:itembeans)
		{
			log.debug("field"+itemBean.getField());
			log.debug("field value"+itemBean.getToString());
			if(itemBean.getField().equals("Add Parent Requirement"))
			{
				parentRequirements.add(itemBean.getToString());
			}
		}
		itembeans=ComponentAccessor.getChangeHistoryManager().getChangeItemsForField(issue, "Remove Parent Requirement");
		for(ChangeItemBean itemBean:itembeans)
		{
			log.debug("field"+itemBean.getField());
			log.debug("field value"+itemBean.getToString());
			if(itemBean.getField().equals("Remove Parent Requirement"))
			{
				parentRequirements.remove(itemBean.getToString());
			}
		}
		return parentRequirements;
	}

}
