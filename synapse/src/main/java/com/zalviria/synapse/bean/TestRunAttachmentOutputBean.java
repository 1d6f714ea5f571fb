/*
 * Exposes a TestRunAttachment's id, file name and mime type for output. On request, it wraps the
 * attachment's linked test run or run step in output beans.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.TestRunAttachment;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestRunAttachmentOutputBean {

	private TestRunAttachment testRunAttachment;

	public TestRunAttachmentOutputBean(TestRunAttachment testRunAttachment) {
		this.testRunAttachment = testRunAttachment;
	}

	@XmlElement
	public Integer getID() {
		return testRunAttachment.getID();
	}

	@XmlElement
	public String getFileName() {
		return testRunAttachment.getFileName();
	}

	@XmlElement
	public String getMimeType() {
		return testRunAttachment.getMimeType();
	}

	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("{ID:").append(testRunAttachment.getID()).append(",");
		buff.append("fileName").append(testRunAttachment.getFileName()).append(
				",");
		buff.append("mimeType").append(testRunAttachment.getMimeType());
		buff.append("}");
		return buff.toString();
	}

	/**
	 * Builds a new TestRunOutputBean on every call with nothing cached, and returns null when the
	 * attachment has no run. getTestRunStep follows the same pattern.
	 */
	public TestRunOutputBean getTestRun() {
		if (testRunAttachment.getTestRun() != null) {
			return new TestRunOutputBean(testRunAttachment.getTestRun());
		}
		return null;
	}

	public TestRunStepOutputBean getTestRunStep() {
		if (testRunAttachment.getTestRunStep() != null) {
			return new TestRunStepOutputBean(testRunAttachment.getTestRunStep());
		}
		return null;
	}
}
