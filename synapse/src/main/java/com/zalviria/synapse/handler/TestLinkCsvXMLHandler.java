package com.zalviria.synapse.handler;

import com.zalviria.synapse.helper.TestLinkCsvFileWriter;
import com.zalviria.synapse.testlink.model.CustomField;
import com.zalviria.synapse.testlink.model.Step;
import com.zalviria.synapse.testlink.model.TestCase;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for converting the 
 * TestLink XML to Jira importable 
 * CSV file
 * 
 *
 */
public class TestLinkCsvXMLHandler extends DefaultHandler
{
	private static final Logger log = Logger.getLogger( TestLinkCsvXMLHandler.class );
	private Deque<String> suiteStack = new ArrayDeque<String>();
	/**
	 * Holds the text seen since the most recent start tag. endElement reads it as the value of the
	 * element just closed.
	 */
	private StringBuffer content = new StringBuffer();
	/**
	 * One instance is reused for every test case. reinitialize() clears it at each testcase start,
	 * and it is written out at the testcase end, before the next one begins.
	 */
	private TestCase testCase = new TestCase();
	private Step step;
	private CustomField customField;
	private TestLinkCsvFileWriter writer;
	private final String csvFileName;
	
	public TestLinkCsvXMLHandler(final String csvFileName){
		this.csvFileName = csvFileName;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
         
    	switch (qName) 
    	{
    		case "testsuite":
    			// Pushed here and popped in endElement, so the stack always holds the suites
    			// enclosing the current position, innermost on top.
    			suiteStack.push(attributes.getValue("name"));
    			break;
    		case "testcase":
    			initializeTestCaseContainer();
    			testCase.setTestSuite(getSuitePath());
    			testCase.setName(attributes.getValue("name"));
    			testCase.setInternalId(attributes.getValue("internalid"));
    			break;
    		case "step":
    			step = new Step();
    			break;
    		case "custom_field":
    			customField = new CustomField();
    			break;
    	}
    	
    	//Everytime a new tag is encountered, clear the last stored text
    	clearContentBuffer();
        
    }

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		switch (qName)
		{
			case "testsuite":
				suiteStack.pop();
				break;
			case "externalid":
				testCase.setExternalId(content.toString());
				break;
			case "version":
				testCase.setVersion(content.toString());
				break;
			case "summary":
				testCase.setSummary(content.toString());
				break;
			case "preconditions":
				testCase.setPreConditions(content.toString());
				break;
			case "execution_type":
				testCase.setExecutionType(content.toString());
				break;
			case "importance":
				testCase.setImportance(content.toString());
				break;
			case "step_number":
				step.setNumber(content.toString());
				break;
			case "actions":
				step.setActions(content.toString());
				break;
			case "expectedresults":
				step.setExpectedResults(content.toString());
				break;
			case "step":
				testCase.addStep(step);
				break;
			case "estimated_exec_duration":
				testCase.setEstdExecDuration(content.toString());
				break;
			case "status":
				testCase.setStatus(content.toString());
				break;
			// name and value are taken as children of the most recent custom_field.
			case "name":
				customField.setName(content.toString());
				break;
			case "value":
				customField.setValue(content.toString());
				break;
			case "custom_field":
				testCase.addCustomField(customField);
				break;
			case "testcase":
				// The writer exists only after startDocument has run.
				writer.writeTestCaseRecord(testCase);
				break;
		}
			
	}
	
	@Override
    public void startDocument() throws SAXException
    {
    	log.debug("startDocument");
    	writer = new TestLinkCsvFileWriter(csvFileName);
    	writer.initializeFile(); // Initialize File
    }

    @Override
    public void endDocument() throws SAXException
    {
    	log.debug("endDocument");
    	writer.finalizeFile();
    }
	
	@Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // The parser may deliver one element's text in several chunks, so they are appended rather
        // than assigned.
        content = content.append(ch, start, length);
    }
	
	//Creating the suite path from the enclosing test suite names, outermost first
	private String getSuitePath(){
		StringBuffer suitePath = new StringBuffer();
		// push() adds at the head, so the descending iterator walks from outermost to innermost.
		// Suite A containing suite B gives "A/B".
		Iterator<String> iterator = suiteStack.descendingIterator(); // For getting TestSuite Name path
		while (iterator.hasNext()) // Looping through the test suite path
		{
			if(suitePath.length() > 0 ){ // Adding "/" when suitePath length is greater than zero
				suitePath.append("/"); // adding the '/' to the part of suite Name
			}
			suitePath.append(iterator.next());
		}
		return suitePath.toString();
	}
	
	//Initializing the test case for every test case which is present in Test Link 
	private void initializeTestCaseContainer(){
		testCase.reinitialize();
	}
	
	//clearing the stored text in the buffer for every tag traversing
	private void clearContentBuffer(){
		content.delete(0, content.length());
	}
}
