/*
 * Declares one callback that receives the acting user, a custom field id, and the old and new
 * states of a test step.
 */
package com.zalviria.synapse.audit;

import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.TestStepOutputBean;

public interface AuditLogger {

	public void executeAuditLog(ApplicationUser user, String customFieldId, TestStepOutputBean oldTestStep,
			TestStepOutputBean newTestStep);

}
