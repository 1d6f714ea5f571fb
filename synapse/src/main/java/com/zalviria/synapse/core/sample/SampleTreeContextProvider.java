/*
 * Supplies a Jira web-fragment context that holds a small hard-coded sample tree of tree type
 * grouped-leaves and category sample. The chain is root, then trunk, then branch, then node, then
 * leaf. The request's context parameters are copied first, and the finished tree is added under
 * the key root.
 */
package com.zalviria.synapse.core.sample;

import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.core.tree.TreeBuilder;
import com.zalviria.synapse.core.tree.bean.TreeBranch;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.core.tree.bean.TreeRoot;
import com.zalviria.synapse.core.tree.bean.TreeTrunk;

import java.util.HashMap;
import java.util.Map;

public class SampleTreeContextProvider extends AbstractJiraContextProvider {

	@Override
	public Map<String, Object> getContextMap(ApplicationUser applicationUser,
			JiraHelper jiraHelper) {
		// Copying into a new HashMap means the put below changes only this map, not the map
		// returned by jiraHelper.
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		
		TreeRoot root = TreeBuilder.createRoot("grouped-leaves", "sample", "0");
		root.setTreeName("sample-tree");
		root.setName("Root");
		root.setVisible(true);
		
		
		// createTrunk copies root.getName() into the trunk, so the root must be named before this
		// call, or the trunk gets a null name.
		TreeTrunk trunk = TreeBuilder.createTrunk("sample-tree", "grouped-leaves", "sample", "t1", root);
		root.addTrunk(trunk);
		
		// With a null parent, the branch is linked into the tree only through the addBranch call
		// on the trunk.
		TreeBranch branch = TreeBuilder.createBranch("sample-tree","grouped-leaves", "sample", "b1", "Main Branch", null);
		trunk.addBranch(branch);
		
		TreeNode node = TreeBuilder.createNode("sample-tree","grouped-leaves", "sample", "n1", "Main node", null);
		branch.addTreeItem(node);
		
		TreeLeaf leaf = TreeBuilder.createLeaf("sample-tree","grouped-leaves", "sample", "l1", "Leaf 1", node);
		node.addTreeItem(leaf);
		
		
		contextMap.put("root", root);
		return contextMap;
	}
	

}
