/*
 * Static factories for each kind of tree item. Each one sets a name, the tree name and an itemType
 * string: root, trunk, branch, node or leaf. The first treeId argument becomes the tree name,
 * while type, category, id and parent go to the item's constructor. Two helpers append a node or a
 * leaf to a parent node.
 */
package com.zalviria.synapse.core.tree;

import com.zalviria.synapse.core.tree.bean.TreeBranch;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.core.tree.bean.TreeRoot;
import com.zalviria.synapse.core.tree.bean.TreeTrunk;

public class TreeBuilder {

	/**
	 * Unlike the other factories, this sets neither name nor tree name; the caller must set both
	 * afterwards.
	 */
	public static TreeRoot createRoot(String treeType, String category, String id) {
		TreeRoot root =  new TreeRoot(treeType, category, id);
		root.setItemType("root");
		return root;
	}

	public static TreeTrunk createTrunk(String treeId, String treeType, String category,
			String id, TreeRoot parent) {
		TreeTrunk trunk =  new TreeTrunk(treeType, category, id, parent);
		// Reads the parent's name at creation time, so a later rename of the root is not reflected
		// here. A null parent throws NullPointerException.
		trunk.setName(parent.getName());
		trunk.setTreeName(treeId);
		trunk.setItemType("trunk");
		return trunk;
	}

	public static TreeBranch createBranch(String treeId, String treeType, String category, String id,
			String name, TreeBranch parent) {
		TreeBranch branch =  new TreeBranch(treeType, category, id, parent);
		branch.setName(name);
		branch.setTreeName(treeId);
		branch.setItemType("branch");
		return branch;
	}
	
	public static TreeNode createNode(String treeId, String treeType, String category, String id,
			String name, TreeItem parent) {
		TreeNode node =  new TreeNode(treeType, category, id, parent);
		node.setName(name);
		node.setTreeName(treeId);
		node.setItemType("node");
		return node;
	}

	public static TreeLeaf createLeaf(String treeId, String treeType, String category,
			String id, String name, TreeItem parent) {
		TreeLeaf leaf = new TreeLeaf(treeType, category, id, parent);
		leaf.setName(name);
		leaf.setTreeName(treeId);
		leaf.setItemType("leaf");
		return leaf;
	}
	
	/**
	 * Delegates to addTreeItem, so it adds nothing beyond the node's own method.
	 */
	public static void addNode(TreeNode parent, TreeNode node){
		parent.addTreeItem(node);
	}
	
	public static void addLeaf(TreeNode parent, TreeLeaf leaf){
		parent.addTreeItem(leaf);
	}
}
