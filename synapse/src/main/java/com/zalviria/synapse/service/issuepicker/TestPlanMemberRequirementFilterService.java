/*
 * Adds no members to IssuePickerService; it only gives that contract its own type.
 */
package com.zalviria.synapse.service.issuepicker;

import com.zalviria.synapse.core.issue.picker.IssuePickerService;

public interface TestPlanMemberRequirementFilterService extends IssuePickerService{
}
