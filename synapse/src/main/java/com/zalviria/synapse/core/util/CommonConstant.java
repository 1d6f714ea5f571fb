/*
 * Shared constants for tree types, tree item types, view modes, filter keys, page size,
 * issue-picker exclusion types and the plugin key. Because they are interface fields, they are
 * implicitly public, static and final.
 */
package com.zalviria.synapse.core.util;

public interface CommonConstant {
	
	public static final String TREE_TYPE_BRANCH_N_LEAVES ="branch-n-leaves";
	public static final String TREE_TYPE_GROUPED_LEAVES ="grouped-leaves";
	public static final String TREE_ITEM_TYPE_BRANCH ="branch";
	public static final String TREE_ITEM_TYPE_NODE ="node";
	public static final String TREE_ITEM_TYPE_LEAF ="leaf";
	public static final String TREE_ITEM_TYPE_ROOT ="root";
	
	public static final String MODE_EDIT ="edit";
	public static final String MODE_SELECT ="select";
	public static final String MODE_VIEW ="view";
	public static final String MODE_EXPAND ="expand";
	
	/**
	 * PluginUtil.getFilters stores these three values as TreeFilterItem keys, and isFilterPassed
	 * switches on them, so changing one value here changes both sides together.
	 */
	public static final String SPRINT ="sprint";
	public static final String FIX_VERSION ="fixVersion";
	public static final String COMPONENT ="component";
	
	public static final short PAGE_SIZE_25 = 25;
	public static final String ISSUE_PICKER_EXCL_ARG_TYPE_ISSUE ="Issue";
	public static final String ISSUE_PICKER_EXCL_ARG_TYPE_RUN ="Run";
	public static final String ISSUE_PICKER_EXCL_ARG_TYPE_STEP ="Step";
	public static final String ISSUE_PICKER_EXCL_ARG_TYPE_SUITE ="ReqSuite";

	public static final String PLUGIN_KEY ="com.zalviria.jira.plugin.synapse";

}
