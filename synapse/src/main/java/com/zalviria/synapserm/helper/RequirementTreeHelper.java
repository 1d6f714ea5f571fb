/*
 * Declares the factory operations that turn requirement-suite input beans into tree elements:
 * root, trunk, branch, node and leaf, plus simple variants for root, branch and node. Every
 * operation may fail with InvalidDataException.
 */
package com.zalviria.synapserm.helper;

import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeBranch;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.core.tree.bean.TreeRoot;
import com.zalviria.synapse.core.tree.bean.TreeTrunk;
import com.zalviria.synapserm.bean.ReqSuiteTreeBranchInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeItemInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeLeafInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeNodeInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeRootInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeTrunkInputBean;

public interface RequirementTreeHelper {
	
	public TreeRoot createSimpleRoot(ReqSuiteTreeRootInputBean inputBean)  throws InvalidDataException;
	
	public TreeBranch createSimpleBranch(ReqSuiteTreeBranchInputBean inputBean)  throws InvalidDataException;
	
	public TreeNode createSimpleNode(ReqSuiteTreeNodeInputBean inputBean)  throws InvalidDataException;
	
	/**
	 * Takes the same root input bean as createSimpleRoot, yet is declared to return a TreeBranch
	 * rather than a TreeRoot.
	 */
	public TreeBranch createRoot(ReqSuiteTreeRootInputBean inputBean) throws InvalidDataException;
	
	public TreeTrunk createTrunk(ReqSuiteTreeTrunkInputBean inputBean) throws InvalidDataException;
	
	public TreeBranch createBranch(ReqSuiteTreeBranchInputBean inputBean) throws InvalidDataException;
	
	public TreeNode createNode(ReqSuiteTreeNodeInputBean inputBean) throws InvalidDataException;
	
	public TreeLeaf createLeaf(ReqSuiteTreeLeafInputBean inputBean) throws InvalidDataException;
	
	/**
	 * The only operation taking the general item bean; its result is typed as a TreeNode.
	 */
	public TreeNode createChildren(ReqSuiteTreeItemInputBean inputBean) throws InvalidDataException;
}
