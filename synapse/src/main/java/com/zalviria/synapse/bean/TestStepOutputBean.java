/*
 * Wraps a stored test step for output. The ID, test case id and the three text fields are read
 * from the wrapped step at each call, while the HTML versions, the display sequence number and the
 * test case details bean are plain fields that callers set. The wrapped step is protected so that
 * subclasses can rebuild from it.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.TestStep;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestStepOutputBean {

    /**
     * Subclasses such as the display bean read this directly to wrap the same step.
     */
    protected TestStep testStepAO;

    private String stepHtml;

    private String expectedResultHtml;

    private String stepDataHtml;
    
    private TestCaseDetailsOutputBean testcaseDetailsOutputBean;
    
    /**
     * A caller-assigned String that this class never derives from the stored sequence.
     */
    @XmlElement
    private String sequenceNumber;

    public TestStepOutputBean(TestStep testStep) {
        this.testStepAO = testStep;
    }

    @XmlElement
    public Integer getID() {
        return testStepAO.getID();
    }

    /**
     * Goes through the step's test case details, so a step without details cannot produce a tcId.
     */
    @XmlElement
    public Long getTcId() {
        return testStepAO.getTestCaseDetails().getTcId();
    }

    @XmlElement
    public String getStep() {
        return testStepAO.getStep();
    }

    @XmlElement
    public String getExpectedResult() {
        return testStepAO.getExpectedResult();
    }

    @XmlElement
    public String getStepData() {
        return testStepAO.getStepData();
    }

    public String getStepHtml() {
        return stepHtml;
    }

    public void setStepHtml(String stepHtml) {
        this.stepHtml = stepHtml;
    }

    public String getExpectedResultHtml() {
        return expectedResultHtml;
    }

    public void setExpectedResultHtml(String expectedResultHtml) {
        this.expectedResultHtml = expectedResultHtml;
    }

    public String getStepDataHtml() {
        return stepDataHtml;
    }

    public void setStepDataHtml(String stepDataHtml) {
        this.stepDataHtml = stepDataHtml;
    }

    /**
     * Returns the stored Integer sequence, which is what TestStepParamOutputBean sorts by.
     */
    public Integer getEntitySequence() {
        return testStepAO.getSequence();
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }
   
    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public TestCaseDetailsOutputBean getTestCaseDetailsBean() {
        return testcaseDetailsOutputBean;
    }

    public void setTestCaseDetailsBean(TestCaseDetailsOutputBean testcaseDetailsOutputBean) {
        this.testcaseDetailsOutputBean = testcaseDetailsOutputBean;
    }
}
