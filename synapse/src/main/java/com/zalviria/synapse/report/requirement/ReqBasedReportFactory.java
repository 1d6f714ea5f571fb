/*
 * Chooses the requirement-based report handler for a report type name.
 */
package com.zalviria.synapse.report.requirement;

import com.zalviria.synapse.core.exception.InvalidDataException;

public interface ReqBasedReportFactory {

    AbstractReqBasedReportHandler getReportHandler(String reportType) throws InvalidDataException;
    
}
