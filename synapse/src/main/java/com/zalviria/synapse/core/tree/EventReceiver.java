/*
 * Abstract base for receivers of tree events. Each receiver is keyed by a tree type and category
 * fixed at construction. Subclasses implement the callbacks for leaf, node, item, pagination and
 * branch events. Callbacks for add, expand, refresh, reorder and load return a tree item; update
 * and delete callbacks return a boolean. Any callback may signal bad input by throwing
 * TreeInvalidDataException.
 */
package com.zalviria.synapse.core.tree;

import com.zalviria.synapse.core.tree.bean.TreeBranch;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;

public abstract class EventReceiver {

	private String treeType;
	private String treeCategory;
	/**
	 * The constructor does not set this, so it stays null until setContextPath is called.
	 */
	private String contextPath;

	public EventReceiver(String treeType, String treeCategory) {
		this.treeType = treeType;
		this.treeCategory = treeCategory;
	}
	
	public String getTreeCategory() {
		return treeCategory;
	}
	
	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	
	//Leaf Events
	public abstract TreeLeaf leafAdded(TreeLeaf leaf) throws TreeInvalidDataException;
	/**
	 * Update and delete callbacks report their outcome as a boolean instead of returning an item.
	 */
	public abstract boolean leafUpdated(TreeLeaf leaf) throws TreeInvalidDataException;
	public abstract boolean leafDeleted(TreeLeaf leaf) throws TreeInvalidDataException;
	public abstract TreeNode nodeLeavesRefreshed(TreeNode node) throws TreeInvalidDataException;
	public abstract TreeBranch branchLeavesRefreshed(TreeBranch branch) throws TreeInvalidDataException;
	
	//Node Events
	public abstract TreeNode nodeAdded(TreeNode node) throws TreeInvalidDataException;
	public abstract boolean nodeDeleted(TreeNode node) throws TreeInvalidDataException;
	public abstract boolean nodeUpdated(TreeNode node) throws TreeInvalidDataException;
	public abstract TreeNode nodeExpanded(TreeNode node) throws TreeInvalidDataException;
	public abstract TreeNode nodeRefreshed(TreeNode node) throws TreeInvalidDataException;
	
	//Item Events
	public abstract TreeItem itemRefreshed(TreeItem treeItem) throws TreeInvalidDataException;
	/**
	 * Reordering identifies the moved and target items by key strings, not by item objects;
	 * isSibling and nodeLevel describe where the source is placed relative to the target.
	 */
	public abstract TreeItem itemsReordered(String treeId, String sourceKey, String targetKey, boolean isSibling, String nodeLevel) throws TreeInvalidDataException;
	
	//Pagination Events
	public abstract TreeNode loadPage(TreeNode item, int offset, int pageSize) throws TreeInvalidDataException;
	/**
	 * Like loadPage, this takes an offset and page size, so implementations can return a slice of
	 * the node's children.
	 */
	public abstract TreeNode loadNodeItems(TreeNode item, int offset, int pageSize) throws TreeInvalidDataException;
	
	//Branch Events
	public abstract TreeBranch branchAdded(TreeBranch branch) throws TreeInvalidDataException;
	public abstract boolean branchDeleted(TreeBranch branch) throws TreeInvalidDataException;
	public abstract TreeBranch branchExpanded(TreeBranch branch) throws TreeInvalidDataException;
	/**
	 * The tree type is fixed by the constructor; no setter exists.
	 */
	public String getTreeType() {
		return treeType;
	}
	
}
