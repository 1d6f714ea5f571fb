/*
 * Handles only the branch-expanded event, for the same tree type and category used by
 * SampleTreeContextProvider; every other event keeps the inherited no-op behaviour.
 */
package com.zalviria.synapse.core.sample;

import com.zalviria.synapse.core.tree.NonOperationalEventReceiver;
import com.zalviria.synapse.core.tree.TreeBuilder;
import com.zalviria.synapse.core.tree.TreeInvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeBranch;
import com.zalviria.synapse.core.tree.bean.TreeNode;

public class SampleTreeEventReceiver extends NonOperationalEventReceiver {
	
	public SampleTreeEventReceiver() {
		super("grouped-leaves", "sample");
	}
	
	@Override
	public TreeBranch branchExpanded(TreeBranch branch)
			throws TreeInvalidDataException {
		// Builds a fresh branch from the incoming branch's identifying fields without copying its
		// children, so the result holds just the one fixed node added below.
		TreeBranch currentBranch = TreeBuilder.createBranch(branch.getTreeName(),
				branch.getTreeType(), branch.getCategory(), branch.getId(),
				branch.getName(), null);
		//Node 1
		TreeNode node = TreeBuilder.createNode(branch.getTreeName(),
				branch.getTreeType(), branch.getCategory(), "n1", "Main node",  null);
		currentBranch.addTreeItem(node);
		
		return currentBranch;
	}
}
