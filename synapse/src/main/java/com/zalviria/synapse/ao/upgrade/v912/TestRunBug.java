/*
 * Active Objects entity, stored in table testrunbug, that links a bug id to a TestRun and, when
 * set, to one TestRunStep; both of those read it back through their arrays.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testrunbug")
public interface TestRunBug extends Entity {
	
	@NotNull
	public TestRun getTestRun();
	public void setTestRun(TestRun testRun);
	
	public TestRunStep getTestRunStep();
	public void setTestRunStep(TestRunStep testRunStep);
	
	@NotNull
	public Long getBugId();
	public void setBugId(Long bugId);
	
}
