/*
 * Pairs one SynapsePermission with three flags recording whether it is configured for tester, test
 * lead and anyone. The permission is fixed at construction because it has no setter, while the
 * three flags can be changed afterward.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.core.constant.SynapsePermission;

public class PermissionConfigBean {
    private SynapsePermission permission;
    /**
     * The three flags are independent booleans; nothing here enforces any relation between them,
     * such as anyone implying tester.
     */
    private boolean testerConfigured;
    private boolean testLeadConfigured;
    private boolean anyoneConfigured;

    /**
     * Every value must be supplied here, since there is no no-argument constructor.
     */
    public PermissionConfigBean(SynapsePermission permission, boolean testerConfigured, boolean testLeadConfigured, boolean anyoneConfigured) {
        this.permission = permission;
        this.testerConfigured = testerConfigured;
        this.testLeadConfigured = testLeadConfigured;
        this.anyoneConfigured = anyoneConfigured;
    }

    public SynapsePermission getPermission() {
        return permission;
    }

    public boolean isTesterConfigured() {
        return testerConfigured;
    }

    public void setTesterConfigured(boolean testerConfigured) {
        this.testerConfigured = testerConfigured;
    }

    public boolean isTestLeadConfigured() {
        return testLeadConfigured;
    }

    public void setTestLeadConfigured(boolean testLeadConfigured) {
        this.testLeadConfigured = testLeadConfigured;
    }

    public boolean isAnyoneConfigured() {
        return anyoneConfigured;
    }

    public void setAnyoneConfigured(boolean anyoneConfigured) {
        this.anyoneConfigured = anyoneConfigured;
    }
}
