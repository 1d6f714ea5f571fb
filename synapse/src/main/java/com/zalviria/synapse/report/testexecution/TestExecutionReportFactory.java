/*
 * Declares how a report handler is obtained for a report name; InvalidDataException signals a name
 * that cannot be resolved.
 */
package com.zalviria.synapse.report.testexecution;

import com.zalviria.synapse.core.exception.InvalidDataException;

public interface TestExecutionReportFactory {
	AbstractTestExecutionReportHandler getReportHandler(String reportName) throws InvalidDataException;
}
