/*
 * Wraps a TestCaseDetails entity for output. Scalar fields are read straight through, while the
 * test steps and automation steps become ordered lists of output beans. Both step arrays are
 * sorted with SequenceEntityComparator on every call, and test steps get 1-based sequence numbers
 * from their position after sorting. The issue for the test case is looked up by its ID through
 * the issue manager on first request and then cached.
 */
package com.zalviria.synapse.bean;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.ao.AutomationStep;
import com.zalviria.synapse.ao.TestCaseDetails;
import com.zalviria.synapse.ao.TestStep;
import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.util.comparator.SequenceEntityComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class TestCaseDetailsOutputBean
{
    private TestCaseDetails testCaseDetailsAO;

    private Issue testCase;

    public TestCaseDetailsOutputBean(TestCaseDetails testCaseDetails)
    {
        this.testCaseDetailsAO = testCaseDetails;
    }

    public Issue getTestCase()
    {
        if (testCase == null)
        {
            // The result is kept only once found: if the lookup returns null, the next call looks
            // the issue up again.
            testCase = ComponentAccessor.getIssueManager().getIssueObject(getTcId());
        }
        return testCase;
    }

    @XmlElement
    public List<TestStepOutputBean> getTestSteps()
    {
        TestStep[] teststeps = testCaseDetailsAO.getTestSteps();
        List<TestStepOutputBean> stepBeans = new ArrayList<TestStepOutputBean>();
        // A null or empty array gives an empty list, never null.
        if (teststeps != null && teststeps.length > 0)
        {
            // The shown number comes from the position after sorting, not from the stored
            // sequence, so stored sequences 3, 7 and 10 appear as 1, 2 and 3.
            Arrays.sort(teststeps, new SequenceEntityComparator());
            int counter = 0;
            for (TestStep teststep : teststeps)
            {
                TestStepOutputBean tsBean = new TestStepOutputBean(teststep);
                // Incremented before use, so numbering starts at 1.
                counter++;
                tsBean.setSequenceNumber(String.valueOf(counter));
                stepBeans.add(tsBean);
            }
        }
        return stepBeans;
    }
    
    @XmlElement
    public List<AutomationStepOuputBean> getAutomationSteps()
    {
    	AutomationStep[] automationSteps = testCaseDetailsAO.getAutomationSteps();
    	List<AutomationStepOuputBean> automationStepBeans = new ArrayList<AutomationStepOuputBean>();
    	// A null or empty array gives an empty list; otherwise the beans follow the order from the
    	// comparator.
    	if(automationSteps != null && automationSteps.length > 0)
    	{
    		Arrays.sort(automationSteps, new SequenceEntityComparator());
    		for (AutomationStep automationStep : automationSteps)
    		{
    			automationStepBeans.add(new AutomationStepOuputBean(automationStep));
    		}
    	}
    	return automationStepBeans;
    }

    @XmlElement
    public TestRunTypeEnum getType()
    {
        return TestRunTypeEnum.getTestRunEnum(testCaseDetailsAO.getType());
    }

    public Long getForecast()
    {
        return testCaseDetailsAO.getForecast();
    }

    public Long getEstimate()
    {
        return testCaseDetailsAO.getEstimate();
    }

    @XmlElement
    public Long getTcId()
    {
        return testCaseDetailsAO.getTcId();
    }

    @XmlElement
    public Integer getID()
    {
        return testCaseDetailsAO.getID();
    }
    
    public String getPreviousStatus()
    {
        return testCaseDetailsAO.getPreviousStatus();
    }
    
    public String getLatestStatus()
    {
        return testCaseDetailsAO.getLatestStatus();
    }
    
    public String getAutomationIdentifier()
    {
    	return testCaseDetailsAO.getAutomationIdentifier();
    }

}
