/*
 * Carries a list of requirement keys as a JAXB root element, so a request body with
 * requirementKeys can be bound to it, and prints that list inside braces through toString.
 */
package com.zalviria.synapse.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * TestCase to Requirement Link bean 
 *
 */
@XmlRootElement
public class RequirementLinkInputBean {
    
    /**
     * Stays null until set or bound; toString then prints "null" inside the braces instead of
     * failing.
     */
    @XmlElement
    private List<String> requirementKeys;
    
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("{requirementKeys:").append(requirementKeys).append("}");
        return buff.toString();
    }

    public List<String> getRequirementKeys()
    {
        return requirementKeys;
    }

    public void setRequirementKeys(List<String> requirementKeys)
    {
        this.requirementKeys = requirementKeys;
    }
}
