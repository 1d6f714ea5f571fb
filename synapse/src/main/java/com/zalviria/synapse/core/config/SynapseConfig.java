/*
 * Declares lookups of property values by key and of issue type ids and names, with no
 * implementation shown.
 */
package com.zalviria.synapse.core.config;

import java.util.List;

public interface SynapseConfig {

    public String getPropertyValue(String key);

    public List<String> getPropertyValues(String key);

    public List<String> getIssueTypeIds(String name);

    public String getIssueTypeNameById(String issueTypeId);

    public List<String> getJIRAIssueTypeNames(String synapseName);
    
}
