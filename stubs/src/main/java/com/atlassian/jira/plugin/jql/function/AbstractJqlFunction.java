// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;

/** Stand-in for the host's AbstractJqlFunction (the issue-tracker host is served by no registry): name and list flag from the module, texts for the searcher. */
public abstract class AbstractJqlFunction implements JqlFunction {
    private volatile JqlFunctionModuleDescriptor moduleDescriptor;

    public void init(JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    protected JqlFunctionModuleDescriptor getModuleDescriptor() {
        return moduleDescriptor;
    }

    public String getFunctionName() {
        return descriptor().getFunctionName();
    }

    public boolean isList() {
        return descriptor().isList();
    }

    /** Texts in the logged-in user's language. */
    protected I18nHelper getI18n() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
    }

    private JqlFunctionModuleDescriptor descriptor() {
        if (moduleDescriptor == null) {
            throw new IllegalStateException(getClass().getName() + " was not initialised with its module");
        }
        return moduleDescriptor;
    }
}
