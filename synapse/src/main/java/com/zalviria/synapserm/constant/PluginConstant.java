/*
 * Constants shared across the plugin for requirement suite trees, suite member types and string
 * keys. Fields written without modifiers are still public, static and final because they sit in an
 * interface.
 */
package com.zalviria.synapserm.constant;

public interface PluginConstant {

    String TREE_TYPE_BRANCH_N_LEAVES = "branch-n-leaves";
    String TREE_TYPE_GROUPED_LEAVES = "grouped-leaves";
    public static final String REQUIREMENT_SUITE_TREE = "requirement-suite-tree";
    public static final String REQUIREMENT_SUITE_TREE_ID_PREFIX = "synapse-tree-req-";
    public static final String REQUIREMENT_SUITE_TREE_CONTEXT = "requirement-suite-context";
    public static final String REQUIREMENT_MEMBER_SERVICE = "requirement-service";
    /**
     * The l suffix makes the literal a long, so it boxes to a Long rather than an Integer.
     */
    public static final Long ROOT_REQUIREMENT_ID = 0l;
    public static final String DEFAULT_SUITE_NAME = "default";
    /**
     * Member type codes: 0 marks a suite entry and 1 an issue entry. They are boxed Integers, so
     * compare them with equals.
     */
    public static final Integer REQ_SUITE_MEMBER_TYPE_SUITE = 0;
    public static final Integer REQ_SUITE_MEMBER_TYPE_ISSUE = 1;
    public static final String SYN_AGENT = "SYN_AGENT";
    public static final String SYN_REQ_AGENT_PARENT = "SYN_AGENT_007";
    public static final String SYN_REQ_AGENT_CHILD = "SYN_AGENT_008";
    public static final String SYANPSE_AGENT_REQ_KEY = "synReqKey";
    public static final String REQUIREMENT_PARENT = "parent";
    public static final String REQUIREMENT_CHILD = "child";
    public static final String ISSUE_KEY = "issueKey";
    public static final String ISSUE_PICKER_EXCL_ARG_TYPE_ISSUE = "Issue";
    public static final String SEQUENCE = "SEQUENCE";
    public static final String SEQ_BALANCER = "SEQ_BALANCER";
}
