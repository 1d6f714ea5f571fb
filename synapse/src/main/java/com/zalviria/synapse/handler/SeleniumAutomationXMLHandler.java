package com.zalviria.synapse.handler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the result XML of a Selenium run. Selenium suites report through their test runner: a
 * TestNG report (testng-results / class / test-method with status PASS, FAIL or SKIP and an
 * exception with its message) or a JUnit-style report, which the parent class reads. Each
 * test method is entered under "class.method" and its bare name; configuration methods and
 * skipped methods are left out.
 */
public class SeleniumAutomationXMLHandler extends JunitAutomationXMLHandler {

	private final StringBuilder text = new StringBuilder();

	private String className;
	private String methodName;
	private String status;
	private boolean inMethod;
	private String exceptionClass;
	private String message;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		switch (qName) {
		case "class":
			className = attributes.getValue("name");
			break;
		case "test-method":
			inMethod = !"true".equalsIgnoreCase(attributes.getValue("is-config"));
			methodName = attributes.getValue("name");
			status = attributes.getValue("status");
			exceptionClass = null;
			message = null;
			break;
		case "exception":
			if (inMethod) {
				exceptionClass = attributes.getValue("class");
			}
			break;
		default:
			super.startElement(uri, localName, qName, attributes);
			break;
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
		super.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		switch (qName) {
		case "message":
			if (inMethod && message == null) {
				message = text.toString().trim();
			}
			break;
		case "test-method":
			if (inMethod) {
				if ("FAIL".equalsIgnoreCase(status)) {
					addResult(className, methodName, firstNotBlank(message, exceptionClass, status), exceptionClass);
				} else if ("PASS".equalsIgnoreCase(status)) {
					addResult(className, methodName, null, null);
				}
			}
			inMethod = false;
			break;
		case "class":
			className = null;
			break;
		default:
			super.endElement(uri, localName, qName);
			break;
		}
	}
}
