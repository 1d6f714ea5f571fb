/*
 * Entity in table "testrunbug" that links a bug ID to a TestRun, optionally scoped to one
 * TestRunStep.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "testrunbug")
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
