/*
 * Wraps one IterationParam entity so JAXB can serialize it, exposing its id and three related
 * records as nested output beans. Each nested bean is built on the first call to its getter and
 * then cached in a field, so later calls return that same wrapper object.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.IterationParam;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IterationParamOutputBean {

    private IterationParam iterationParam;
    private TestStepParamOutputBean testStepParamOutputBean;
    private TestParamValueOutputBean testParamValueOutputBean;
    private TestIterationOutputBean testCaseIterationOutputBean;

    /**
     * The entity must not be null: no check is made here, so a null argument only fails, with
     * NullPointerException, on the first getter call.
     */
    public IterationParamOutputBean(IterationParam iterationParam) {
        this.iterationParam = iterationParam;
    }

    @XmlElement
    public Integer getId() {
        return iterationParam.getID();
    }

    @XmlElement
    public TestIterationOutputBean getTestIteration() {
        // The cached field stays null until the first call; after that, the wrapper built from the
        // entity at that moment is reused, even if the entity would now return a different test
        // iteration.
        if (testCaseIterationOutputBean == null) {
            testCaseIterationOutputBean = new TestIterationOutputBean(iterationParam.getTestIteration());
        }
        return testCaseIterationOutputBean;
    }

    @XmlElement
    public TestStepParamOutputBean getTestStepParam() {
        if (testStepParamOutputBean == null) {
            testStepParamOutputBean = new TestStepParamOutputBean(iterationParam.getTestStepParam());
        }
        return testStepParamOutputBean;
    }

    @XmlElement
    public TestParamValueOutputBean getTestParamValue() {
        if (testParamValueOutputBean == null) {
            testParamValueOutputBean = new TestParamValueOutputBean(iterationParam.getTestParamValue());
        }
        return testParamValueOutputBean;
    }
}
