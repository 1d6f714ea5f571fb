/*
 * Receives one test iteration from a client: its test case id, its iteration number and the
 * parameter values for its steps.
 */
package com.zalviria.synapse.bean;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestIterationInputBean {
    

    /**
     * Each element carries the value of one step parameter for this iteration; the collection may
     * be null if the client leaves it out.
     */
    @XmlElement
    private Collection<TestStepParamValueInputBean> testStepParamValues;

    @XmlElement
    private Long testCaseId;

    /**
     * A boxed Integer, so a missing number stays null rather than 0.
     */
    @XmlElement
    private Integer iterationNumber;
    
    public Long getTestCaseId() {
        return testCaseId;
    }
    public void setTestCaseId(Long testCaseId) {
        this.testCaseId = testCaseId;
    }
    public Collection<TestStepParamValueInputBean> getTestStepParamValues() {
        return testStepParamValues;
    }
    public void setTestStepParamValues(Collection<TestStepParamValueInputBean> testStepParamValues) {
        this.testStepParamValues = testStepParamValues;
    }
    public Integer getIterationNumber() {
        return iterationNumber;
    }
    public void setIterationNumber(Integer iterationNumber) {
        this.iterationNumber = iterationNumber;
    }

}
