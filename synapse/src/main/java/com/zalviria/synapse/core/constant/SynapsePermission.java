/*
 * Keeps a registry of permissions: each instance adds itself to a static list when constructed,
 * and getSynapsePermission scans that list for a matching key, returning null when none matches.
 */
package com.zalviria.synapse.core.constant;

import java.util.ArrayList;
import java.util.List;

public class SynapsePermission {

    /**
     * Declared before the constants, so the list exists when their constructors add to it.
     */
    protected static List<SynapsePermission> values = new ArrayList<SynapsePermission>();

    public static SynapsePermission BROWSE_SYNAPSE_PANELS = new SynapsePermission(
    "browse-synapse-panels");


    private String key;

    protected SynapsePermission(String key) {
        this.key = key;
        values.add(this);
    }

    public String getKey() {
        return key;
    }

    public static SynapsePermission getSynapsePermission(String key) {
        for (SynapsePermission perm : values) {
            if (perm.getKey().equals(key)) {
                return perm;
            }
        }
        return null;
    }
}
