/*
 * Active Objects entity in table testrunattachment that names a file, with an optional MIME type,
 * attached to a required TestRun and optionally to one of its steps.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testrunattachment")
public interface TestRunAttachment extends Entity {

	@NotNull TestRun getTestRun();
	void setTestRun(TestRun testRun);

	/**
	 * Nullable, so an attachment can belong to the whole run.
	 */
	TestRunStep getTestRunStep();
	void setTestRunStep(TestRunStep runStep);

	@NotNull String getFileName();
	void setFileName(String fileName);

	String getMimeType();
	void setMimeType(String type);
}
