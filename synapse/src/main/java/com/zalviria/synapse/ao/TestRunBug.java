/*
 * Active Objects entity in table testrunbug that links a bug id to a required TestRun and
 * optionally to one of its steps.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testrunbug")
public interface TestRunBug extends Entity {

	@NotNull TestRun getTestRun();
	void setTestRun(TestRun testRun);

	TestRunStep getTestRunStep();
	void setTestRunStep(TestRunStep runStep);

	/**
	 * A plain Long id, not an entity reference.
	 */
	@NotNull Long getBugId();
	void setBugId(Long bugId);

}
