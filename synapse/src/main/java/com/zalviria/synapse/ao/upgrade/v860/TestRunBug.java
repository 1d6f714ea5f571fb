/*
 * Links a bug id to a test run and, when set, to one of its steps. Only the step reference may be
 * null.
 */
package com.zalviria.synapse.ao.upgrade.v860;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testrunbug")
public interface TestRunBug extends Entity {
	
	@NotNull  
	TestRun getTestRun();
	void setTestRun(TestRun testRun);
	
	TestRunStep getTestRunStep();
	void setTestRunStep(TestRunStep testRunStep);
	
	@NotNull
	Long getBugId();
	void setBugId(Long bugId);
		
}
