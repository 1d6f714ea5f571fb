/*
 * Concrete receiver whose callbacks all do nothing. Every item-returning callback returns null,
 * every boolean callback returns false, and none throws. Subclasses extend it and override only
 * the events they handle, as SampleTreeEventReceiver does with branchExpanded.
 */
package com.zalviria.synapse.core.tree;

import com.zalviria.synapse.core.tree.bean.TreeBranch;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;

public class NonOperationalEventReceiver extends EventReceiver {

	/**
	 * Passes type and category straight to EventReceiver; no other state is set.
	 */
	public NonOperationalEventReceiver(String treeType, String treeCategory) {
		super(treeType, treeCategory);
	}

	/**
	 * Code calling a receiver derived from this class must accept null here, because null is
	 * returned whenever the subclass does not override the event.
	 */
	public TreeLeaf leafAdded(TreeLeaf leaf) throws TreeInvalidDataException {
		return null;
	}

	/**
	 * false is returned for every boolean event not overridden, so callers cannot tell an
	 * unhandled event from a failed one.
	 */
	public boolean leafUpdated(TreeLeaf leaf) throws TreeInvalidDataException {
		return false;
	}

	public boolean leafDeleted(TreeLeaf leaf) throws TreeInvalidDataException{
		return false;
	}

	public TreeNode nodeLeavesRefreshed(TreeNode node)
			throws TreeInvalidDataException {
		return null;
	}

	public TreeNode nodeAdded(TreeNode node) throws TreeInvalidDataException {
		return null;
	}

	public boolean nodeDeleted(TreeNode node) throws TreeInvalidDataException {
		return false;
	}

	public boolean nodeUpdated(TreeNode node) throws TreeInvalidDataException {
		return false;
	}

	public TreeNode nodeExpanded(TreeNode node) throws TreeInvalidDataException {
		return null;
	}

	public TreeNode nodeRefreshed(TreeNode node)
			throws TreeInvalidDataException {
		return null;
	}

	@Override
	public TreeItem itemRefreshed(TreeItem treeItem)
			throws TreeInvalidDataException {
		return null;
	}

	/**
	 * Ignores all five reorder arguments and returns null.
	 */
	public TreeItem itemsReordered(String treeId, String sourceKey, String targetKey, boolean isSibling, String nodeLevel) throws TreeInvalidDataException {
		return null;
	}

	
	@Override
	public TreeNode loadNodeItems(TreeNode item, int offset, int pageSize)
			throws TreeInvalidDataException {
		return null;
	}

	@Override
	public TreeBranch branchExpanded(TreeBranch branch)
			throws TreeInvalidDataException {
		return null;
	}

	@Override
	public boolean branchDeleted(TreeBranch branch)
			throws TreeInvalidDataException {
		return false;
	}

	@Override
	public TreeBranch branchAdded(TreeBranch branch)
			throws TreeInvalidDataException {
		return null;
	}

	@Override
	public TreeBranch branchLeavesRefreshed(TreeBranch branch) throws TreeInvalidDataException {
		return null;
	}

	@Override
	public TreeNode loadPage(TreeNode item, int offset, int pageSize) throws TreeInvalidDataException {
		return null;
	}
}
