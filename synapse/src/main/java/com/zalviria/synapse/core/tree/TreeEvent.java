package com.zalviria.synapse.core.tree;

/**
 * Lists the tree operations, each paired with a lowercase hyphenated name returned by
 * getEventName; EXPAND_NODE's name is just expand.
 */
public enum TreeEvent {
	ADD_NODE("add-node"),EXPAND_NODE("expand"),UPDATE("update"),DELETE_NODE("delete-node"),REORDER("reorder"),
	REFRESH_NODE("refresh-node"),ADD_LEAF("add-leaf"),DELETE_LEAF("delete-leaf"), REFRESH_LEAVES("refresh-leaves"), 
	REFRESH_ITEM("refresh-item"),LOAD_TREE_ITEMS("load-tree-items"), EXPAND_BRANCH("expand-branch"), ADD_BRANCH("add-branch"),
	DELETE_BRANCH("delete-branch");
	
	
	private String eventName;
	private TreeEvent(String eventName) {
		this.eventName = eventName;
	}

	public String getEventName() {
		return eventName;
	}
}
