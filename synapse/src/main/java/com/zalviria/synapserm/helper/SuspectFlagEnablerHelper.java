/*
 * Builds a SuspectBean with two maps from link key to suspect flag, one for test cases and one for
 * child requirements, by replaying the issue's change history. Custom-field "Add" items whose new
 * value is a currently linked test case or child requirement get a flag that is true when the
 * change predates the issue's last update. "Clear Suspect" items made after that update reset keys
 * already present to false. History is walked in list order, so a later item for the same key
 * overwrites an earlier one.
 */
package com.zalviria.synapserm.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.zalviria.synapserm.bean.SuspectBean;
import com.zalviria.synapserm.version.SynapseFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This Helper is used to enable Suspect Flag when there is a change in the requirement
 * /test cases based on the change items in the changelog.
 */
public class SuspectFlagEnablerHelper {
	private static final Logger log = Logger.getLogger(SuspectFlagEnablerHelper.class);

	public SuspectBean getSuspectEnableFields(Issue issue) {
		SuspectBean suspectBean = new SuspectBean();
		Map<String, Boolean> testCaseLinkWithFlag = new HashMap<String, Boolean>();
		Map<String, Boolean> childReqLinkWithFlag = new HashMap<String, Boolean>();
		
		List<ChangeHistory> changeHistories = ComponentAccessor.getChangeHistoryManager()
				.getChangeHistories(issue);

		log.debug("Retrived the change histories data from JIRA : " + changeHistories);
		SynapseFields synapseFields = new SynapseFields(issue);

		List<String> testcases = synapseFields.getTestCases(issue);
		List<String> childReqs = synapseFields.getChildRequirements(issue);
		synapseFields.getParentRequirements(issue);

		for (ChangeHistory changeHistory : changeHistories) {
			List<ChangeItemBean> itemBeans = changeHistory.getChangeItemBeans();

			for (ChangeItemBean itemBean : itemBeans) {
				// Only custom-field change items are examined; changes to other fields are
				// skipped.
				if (itemBean.getFieldType().equals("custom")) {
					// During this branch of if condition enable the flag
					if (itemBean.getField().equals("Add Test Cases") || 
						itemBean.getField().equals("Add Child Requirement") ||
						itemBean.getField().equals("Add Parent Requirement")) {

						// The item's new-value string must exactly match an entry returned by
						// getTestCases to be tracked.
						if (testcases.contains(itemBean.getToString())) {
							// Example: link added at 10:00 and issue updated at 11:00 gives true,
							// since the issue changed after the link. A link added at exactly the
							// update time is not before it, so it gets false.
							if (itemBean.getCreated().before(issue.getUpdated())) {
								testCaseLinkWithFlag.put(itemBean.getToString(), true);
							} else {
								testCaseLinkWithFlag.put(itemBean.getToString(), false);
							}
						}

						// Checked independently of the test-case list, so one key present in both
						// lists lands in both maps.
						if (childReqs.contains(itemBean.getToString())) {
							if (itemBean.getCreated().before(issue.getUpdated())) {
								childReqLinkWithFlag.put(itemBean.getToString(), true);
							} else {
								childReqLinkWithFlag.put(itemBean.getToString(), false);
							}
						}
					}
					
					// During this branch of if condition clear the flag
					if (itemBean.getField().equals("Clear Suspect")) {
						// Only clears strictly later than the last update count, and the
						// containsKey guard means a clear never adds a new key.
						if (itemBean.getCreated().after(issue.getUpdated())) {
							if (testCaseLinkWithFlag.containsKey(itemBean.getToString())) {
								testCaseLinkWithFlag.put(itemBean.getToString(), false);
							}
							if (childReqLinkWithFlag.containsKey(itemBean.getToString())) {
								childReqLinkWithFlag.put(itemBean.getToString(), false);
							}
						}
					}

				}

			}
		}

		suspectBean.setChildReqLinkWithFlag(childReqLinkWithFlag);
		suspectBean.setTestCaseLinkWithFlag(testCaseLinkWithFlag);

		return suspectBean;

	}

}
