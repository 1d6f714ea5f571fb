/*
 * Carries a test step sent in from a client. The fields marked @XmlElement map to elements of the
 * same name, and the HTML fields and the test case details bean are filled through setters.
 * Nothing here validates or converts the values, so tcId, ID and sequenceNumber arrive exactly as
 * sent, and sequenceNumber stays a String.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestStepInputBean {

    @XmlElement
    private Integer ID;
    @XmlElement
    private Long tcId;

    @XmlElement
    private String step;
    
    @XmlElement
    private String expectedResult;
    
    @XmlElement
    private String sequenceNumber;

    @XmlElement
    private String stepData;
    
    /**
     * Holds the name of the step field that was changed, as supplied by the client, with no check
     * against known field names.
     */
    @XmlElement
    private String changedFieldName;
    
    private String stepHtml;

    private String expectedResultHtml;

    private String stepDataHtml;
    
    private TestCaseDetailsOutputBean testCaseDetailsBean;

    public Integer getID() {
        return ID;
    }

    public void setID(Integer iD) {
        ID = iD;
    }

    public Long getTcId() {
        return tcId;
    }

    public void setTcId(Long tcId) {
        this.tcId = tcId;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getExpectedResult() {
        return expectedResult;
    }

    public void setExpectedResult(String expectedResult) {
        this.expectedResult = expectedResult;
    }

    public String getStepData() {
        return stepData;
    }

    public void setStepData(String stepData) {
        this.stepData = stepData;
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
     * Prints only ID, tcId, step, stepData and expectedResult. It leaves out sequenceNumber,
     * changedFieldName, the HTML fields and the details bean.
     */
    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("{ID:").append(ID).append(",");
        buff.append("tcId:").append(tcId).append(",");
        buff.append("step:").append(step).append(",");
        buff.append("stepData:").append(stepData).append(",");
        buff.append("expectedResult:").append(expectedResult).append("}");
        return buff.toString();
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
    
    public TestCaseDetailsOutputBean getTestCaseDetailsBean() {
        return testCaseDetailsBean;
    }

    public void setTestCaseDetailsBean(TestCaseDetailsOutputBean testCaseDetailsBean) {
        this.testCaseDetailsBean = testCaseDetailsBean;
    }
    
    public String getChangedFieldName() {
    	return changedFieldName;
    }
    
    public void setChangedFieldName(String changedFieldName) {
    	this.changedFieldName = changedFieldName;
    }
}
