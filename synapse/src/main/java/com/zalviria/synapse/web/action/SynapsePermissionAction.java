/*
 * Loads the stored permission settings for display. doShow turns each configured permission and
 * role pair into a flag in permissionMap. The getters return the keys of six permissions and three
 * roles, so the same composite map keys can be formed from them.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.PermissionEntityOutputBean;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.constant.SynapseRole;
import com.zalviria.synapse.service.ConfigService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SynapsePermissionAction extends JiraWebActionSupport {

    private static final long serialVersionUID = -6869247452300506319L;

    private final ConfigService configService;

    /**
     * Starts empty. doShow adds entries without clearing it first, so entries supplied through
     * setPermissionMap stay unless the same key is written again.
     */
    private Map<String, Boolean> permissionMap = new HashMap<String, Boolean>();

    public SynapsePermissionAction(ConfigService configService) {
        super();
        this.configService = configService;
    }

    public String doShow() {

        // Populate permission map of all the configured permissions
        List<PermissionEntityOutputBean> permissions = configService.getPermissions();
        for (PermissionEntityOutputBean permission : permissions) {
            // The key is the permission key, an underscore, then the role key: permission "p1"
            // with role "r1" gives "p1_r1". If the same pair appears twice, the later entry's flag
            // replaces the earlier one.
            permissionMap.put(permission.getPermission() + "_" + permission.getRole(), permission.isConfigured());
        }

        return "success";
    }

    public String getManageRequirementPermissionKey() {
        return SynapsePermission.MANAGE_REQUIREMENTS.getKey();
    }

    public String getManageTestCasePermissionKey() {
        return SynapsePermission.MANAGE_TESTCASES.getKey();
    }

    public String getManageTestSuitePermissionKey() {
        return SynapsePermission.MANAGE_TESTSUITES.getKey();
    }

    public String getManageTestPlanPermissionKey() {
        return SynapsePermission.MANAGE_TESTPLANS.getKey();
    }

    public String getExecuteTestRunPermissionKey() {
        return SynapsePermission.EXECUTE_TESTRUNS.getKey();
    }

    public String getBrowseSynapsePanelsPermissionKey() {
        return SynapsePermission.BROWSE_SYNAPSE_PANELS.getKey();
    }

    public String getTesterRoleKey() {
        return SynapseRole.TESTER.getKey();
    }

    public String getTestLeadRoleKey() {
        return SynapseRole.TEST_LEAD.getKey();
    }

    public String getAnyoneRoleKey() {
        return SynapseRole.ANYONE.getKey();
    }

    public Map<String, Boolean> getPermissionMap() {
        return permissionMap;
    }

    public void setPermissionMap(Map<String, Boolean> permissionMap) {
        this.permissionMap = permissionMap;
    }

}
