package com.zalviria.synapse.handler;

import com.zalviria.synapse.automation.bean.AutomationResultBean;
import com.zalviria.synapse.automation.bean.AutomationRunResultBean;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a JUnit XML report (testsuites / testsuite / testcase, with failure, error or skipped
 * children) into one AutomationResultBean. Each test case is entered under "classname.name" and,
 * unless an earlier test took it, under its bare name, so either form of automation identifier
 * finds it. A failed or erroneous test carries the failure text (message, else the element's text,
 * else its type) and the failure type; a passed one carries none. Skipped tests are left out.
 */
public class JunitAutomationXMLHandler extends SynapseAutomationHandler {

	private static final Logger log = Logger.getLogger(JunitAutomationXMLHandler.class);

	private final AutomationResultBean resultBean = new AutomationResultBean();
	private final StringBuilder content = new StringBuilder();

	private String caseName;
	private String caseClassName;
	private boolean inTestCase;
	private boolean skipped;
	private String failure;
	private String failureType;
	private String failureMessage;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		switch (qName) {
		case "testcase":
			inTestCase = true;
			caseName = attributes.getValue("name");
			caseClassName = attributes.getValue("classname");
			skipped = false;
			failure = null;
			failureType = null;
			failureMessage = null;
			break;
		case "failure":
		case "error":
			if (inTestCase && failure == null) {
				failureType = attributes.getValue("type");
				failureMessage = attributes.getValue("message");
			}
			break;
		case "skipped":
			if (inTestCase) {
				skipped = true;
			}
			break;
		default:
			break;
		}
		content.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		content.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		switch (qName) {
		case "failure":
		case "error":
			// The first failure or error of a test case is the one reported.
			if (inTestCase && failure == null) {
				failure = firstNotBlank(failureMessage, content.toString().trim(), failureType, qName);
			}
			break;
		case "testcase":
			if (!skipped) {
				addResult(caseClassName, caseName, failure, failureType);
			}
			inTestCase = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Enters one test result; a blank failure means the test passed.
	 */
	protected void addResult(String className, String name, String failureText, String type) {
		if (StringUtils.isBlank(name)) {
			return;
		}
		AutomationRunResultBean runResult = new AutomationRunResultBean();
		runResult.setFailure(failureText);
		runResult.setFailureType(type);
		Map<String, AutomationRunResultBean> resultMap = resultBean.getAutomationRunResultMap();
		if (StringUtils.isNotBlank(className)) {
			resultMap.put(className + "." + name, runResult);
		}
		if (!resultMap.containsKey(name)) {
			resultMap.put(name, runResult);
		}
		log.debug("Automation result " + className + "." + name + " failure: " + failureText);
	}

	protected static String firstNotBlank(String... values) {
		for (String value : values) {
			if (StringUtils.isNotBlank(value)) {
				return value;
			}
		}
		return null;
	}

	@Override
	public AutomationResultBean getAutomationResultBean() {
		return resultBean;
	}
}
