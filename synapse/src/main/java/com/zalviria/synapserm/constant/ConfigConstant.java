/*
 * Interface fields are implicitly public, static and final, so these two strings act as shared
 * constants for the requirement type name and the plugin key.
 */
package com.zalviria.synapserm.constant;

public interface ConfigConstant {

    public String REQUIREMENT_TYPE = "Requirement";
    public String PLUGIN_KEY = "com.zalviria.jira.plugin.synapserm";
}
