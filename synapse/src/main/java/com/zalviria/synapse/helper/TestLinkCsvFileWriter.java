/*
 * Writes TestLink test cases as rows of a comma-separated UTF-8 CSV file for import into Jira.
 * Callers must call initializeFile first, then writeTestCaseRecord once per test case, then
 * finalizeFile. The CsvWriter opened in initializeFile is shared by the other two. The header row
 * is written once, just before the first record, and takes its custom-field columns from that
 * first test case.
 */
package com.zalviria.synapse.helper;

import com.csvreader.CsvWriter;
import com.zalviria.synapse.testlink.model.CustomField;
import com.zalviria.synapse.testlink.model.Step;
import com.zalviria.synapse.testlink.model.TestCase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Helper class to write/create CSV file
 * which will be used to import the test cases 
 * into Jira.
 *
 */

public class TestLinkCsvFileWriter {

	private static final Logger log = Logger.getLogger( TestLinkCsvFileWriter.class );
	private final String fileName;
	private CsvWriter writer;
	/**
	 * Becomes true only after the header row is fully written; if writing it fails, the flag stays
	 * false and the next record tries the header again.
	 */
	private boolean isHeaderWritten=false;
	
	public TestLinkCsvFileWriter(String fileName){
		log.debug("Constructing FileWriter..");
		this.fileName = fileName;
	}
	
	public void initializeFile(){
		log.debug("Initializing..");
		writer = new CsvWriter(fileName, ',', StandardCharsets.UTF_8);
	}
	
	private void writeRecordHeader(TestCase testCase){
		log.debug("Writing Header..");
		try {
			writer.write("name");
			writer.write("summary");
			writer.write("testsuite");
			writer.write("step_number");
			writer.write("actions");
			writer.write("expectedresults");
			writer.write("internalid");
			writer.write("externalid");
			writer.write("version");
			writer.write("preconditions");
			writer.write("execution_type");
			writer.write("importance");
			writer.write("estimated_exec_duration");
			writer.write("status");
			
			// Custom-field headers come only from the first test case written. Later cases write
			// their custom-field values by position under these headers, whatever their names.
			for(CustomField cf : testCase.getCustomFields()){
				writer.write(cf.getName());
			}
			writer.endRecord();
			isHeaderWritten=true;
		} catch (IOException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
	}
	
	public void writeTestCaseRecord(TestCase testCase){
		if(!isHeaderWritten){
			writeRecordHeader(testCase);
		}
		log.debug("Writing TestCase :"+testCase);
		try {
			// One row is written per step, repeating the test case fields on each, so three steps
			// give three rows that differ only in the step columns.
			if(testCase.getSteps().size() > 0){
				for(Step step : testCase.getSteps()){
					// Text fields go through TestLinkWikiRendererUtil.html2wiki, while ids, the
					// suite path, the step number and the coded fields are written unchanged.
					writer.write(TestLinkWikiRendererUtil.html2wiki(testCase.getName()));
					writer.write(TestLinkWikiRendererUtil.html2wiki(testCase.getSummary()));
					writer.write(testCase.getTestSuite());
					writer.write(step.getNumber());
					writer.write(TestLinkWikiRendererUtil.html2wiki(step.getActions()));
					writer.write(TestLinkWikiRendererUtil.html2wiki(step.getExpectedResults()));
					writer.write(testCase.getInternalId());
					writer.write(testCase.getExternalId());
					writer.write(testCase.getVersion());
					writer.write(TestLinkWikiRendererUtil.html2wiki(testCase.getPreConditions()));
					writer.write(testCase.getExecutionType());
					writer.write(testCase.getImportance());
					writer.write(testCase.getEstdExecDuration());
					writer.write(testCase.getStatus());
					for(CustomField cf : testCase.getCustomFields()){
						writer.write(TestLinkWikiRendererUtil.html2wiki(cf.getValue()));
					}
					writer.endRecord();
				}
			}else{
				// A test case without steps still gets one row, with the three step columns left
				// empty so later columns stay under their headers.
				writer.write(TestLinkWikiRendererUtil.html2wiki(testCase.getName()));
				writer.write(TestLinkWikiRendererUtil.html2wiki(testCase.getSummary()));
				writer.write(testCase.getTestSuite());
				writer.write("");
				writer.write("");
				writer.write("");
				writer.write(testCase.getInternalId());
				writer.write(testCase.getExternalId());
				writer.write(testCase.getVersion());
				writer.write(TestLinkWikiRendererUtil.html2wiki(testCase.getPreConditions()));
				writer.write(testCase.getExecutionType());
				writer.write(testCase.getImportance());
				writer.write(testCase.getEstdExecDuration());
				writer.write(testCase.getStatus());
				for(CustomField cf : testCase.getCustomFields()){
					writer.write(TestLinkWikiRendererUtil.html2wiki(cf.getValue()));
				}
				writer.endRecord();
			}
		} catch (IOException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
	}

	public void finalizeFile(){
		log.debug("Finalizing and Closing file");
		// Must be the last call: it closes the CsvWriter, after which no more records can be
		// written.
		writer.close();
	}
	
}
