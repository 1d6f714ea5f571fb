package com.zalviria.synapserm.bean;

import com.zalviria.synapse.core.tree.bean.TreeRoot;

/**
 * Parameter holder for the trunk under a requirement suite tree's root. The trunk takes its id
 * and keys from the root, so the root must be set.
 */
public class ReqSuiteTreeTrunkInputBean {

	private String treeId;

	private String treeType;

	private String category;

	private TreeRoot root;

	public String getTreeId() {
		return treeId;
	}

	public void setTreeId(String treeId) {
		this.treeId = treeId;
	}

	public String getTreeType() {
		return treeType;
	}

	public void setTreeType(String treeType) {
		this.treeType = treeType;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public TreeRoot getRoot() {
		return root;
	}

	public void setRoot(TreeRoot root) {
		this.root = root;
	}
}
