/*
 * Entity in table "testrunattachment" that holds a file name and MIME type for an attachment on a
 * TestRun. It can optionally narrow the attachment to one TestRunStep.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "testrunattachment")
public interface TestRunAttachment extends Entity {
	
	@NotNull
	TestRun getTestRun();
	
	void setTestRun(TestRun testRun);
	
	/**
	 * Nullable, so an attachment can belong to the run as a whole.
	 */
	TestRunStep getTestRunStep();
	
	void setTestRunStep(TestRunStep testRunStep);
	
	@NotNull
	String getFileName();
	
	void setFileName(String fileName);
	
	String getMimeType();

	void setMimeType(String mimeType);
	
}
