/*
 * Renders tree items to HTML through Jira's VelocityManager. Each method fetches a fresh set of
 * default Velocity parameters and puts the items under the keys its templates read. It then
 * renders and concatenates the template output. Nothing is shared between calls. Within one call,
 * however, the same map is reused, so a key set for one card is still present when later cards
 * render.
 */
package com.zalviria.synapse.core.tree;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.core.tree.bean.TreeBranch;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.core.tree.bean.TreeRoot;
import com.zalviria.synapse.core.tree.bean.TreeTrunk;

import java.util.Collection;
import java.util.Map;

public class TreeHelper {

	/**
	 * Template paths passed as the template argument to getEncodedBody, which locates them from
	 * the path alone.
	 */
	private static final String TREE_VIEW = "/core/templates/web/tree/tree-view.vm";
	private static final String TREE_SEPARATOR_VIEW = "/core/templates/web/tree/separator-view.vm";
	private static final String TREE_BRANCH_ONLY_CARD = "/core/templates/web/tree/branch-only-card.vm";
	private static final String TREE_NODE_ONLY_CARD = "/core/templates/web/tree/node-only-card.vm";
	private static final String TREE_LEAF_ONLY_CARD = "/core/templates/web/tree/leaf-only-card.vm";

	/**
	 * Renders the whole tree with one template. Only root and mode are supplied, so descending
	 * into children is left to the template.
	 */
	public static String getTreeHtml(TreeNode node, String mode){
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		velocityParams.put("root", node);
		velocityParams.put("mode", mode);
		
		
		// The empty string and null fill the template-directory and base-URL arguments of
		// getEncodedBody.
		return vm.getEncodedBody("", TREE_VIEW, null, velocityParams);
	}
	
	/**
	 * Precondition: root must be a TreeRoot with a non-null trunk, because the code below casts it
	 * and walks the trunk's branches. Output order is branches first, then a separator, then the
	 * root's own items. For example, a root with two branches and items leaf, node, leaf renders
	 * six templates: branch, branch, separator, leaf, node, leaf.
	 */
	public static String getTrunkHtml(TreeItem root, String mode, I18nHelper i18nHelper){
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		velocityParams.put("root", root);
		velocityParams.put("mode", mode);
		velocityParams.put("i18n", i18nHelper);
		String html = "";
		//Render Branches on Top
		TreeTrunk trunk = ((TreeRoot)root).getTrunk();
		for (TreeBranch branch : trunk.getBranches()) {
			velocityParams.put("currentBranch", branch);
			html += vm.getEncodedBody("", TREE_BRANCH_ONLY_CARD, null, velocityParams);
		}
		
		//Add separator and render items of Root
		if (root.getTreeItems() != null && root.getTreeItems().size() > 0) {
			// The separator is rendered only when the root has direct items, so a root with only
			// branches ends right after its branch cards.
			html += vm.getEncodedBody("", TREE_SEPARATOR_VIEW, null, velocityParams);
			Collection<TreeItem> items =  root.getTreeItems();
			if(items!=null && items.size()>0){
				for (TreeItem item : items) {
					// Any item that is not a TreeLeaf is rendered with the node card, including
					// types other than TreeNode.
					if (item instanceof TreeLeaf) {
						velocityParams.put("leaf", item);
						html += vm.getEncodedBody("", TREE_LEAF_ONLY_CARD, null, velocityParams);
					} else {
						velocityParams.put("currentNode", item);
						html += vm.getEncodedBody("", TREE_NODE_ONLY_CARD, null, velocityParams);
					}
					
				}
			}
		}
		
		return html;
	}
	
	/** Renders the child items of the node as cards; grouped-leaves trees list leaves before nodes
	 * @param node
	 * @return
	 */
	public static String getTreeNodeItemsHtml(TreeNode node){
		// Unlike getTrunkHtml, this supplies no mode or i18n parameter, so the cards see only the
		// defaults plus leaf and currentNode. A null or empty item collection returns an empty
		// string.
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = "";
		Collection<TreeItem> nodeItems =  node.getTreeItems();
		
		if(nodeItems!=null && nodeItems.size()>0){
			// Precondition: the node's tree type must be non-null, or equals throws
			// NullPointerException. For grouped-leaves trees, two passes put all leaves before all
			// nodes. For example, children node A, leaf B, node C and leaf D render as B, D, A, C.
			if(node.getTreeType().equals("grouped-leaves")){
				for (TreeItem item : nodeItems) {
					if (item instanceof TreeLeaf) {
						velocityParams.put("leaf", item);
						html += vm.getEncodedBody("", TREE_LEAF_ONLY_CARD, null, velocityParams);
					}
				}
				for (TreeItem item : nodeItems) {
					if (item instanceof TreeNode) {
						velocityParams.put("currentNode", item);
						html += vm.getEncodedBody("", TREE_NODE_ONLY_CARD, null, velocityParams);
					}
				}
			} else {
				// Other tree types keep the collection's own order. Items that are neither leaf
				// nor node are skipped here, unlike in getTrunkHtml.
				for (TreeItem item : nodeItems) {
					if (item instanceof TreeLeaf) {
						velocityParams.put("leaf", item);
						html += vm.getEncodedBody("", TREE_LEAF_ONLY_CARD, null, velocityParams);
					} else if (item instanceof TreeNode) {
						velocityParams.put("currentNode", item);
						html += vm.getEncodedBody("", TREE_NODE_ONLY_CARD, null, velocityParams);
					} 
				}
			}
		}
		return html;
	}
	
	
	/** Renders the child items and sub-branches of the branch as cards
	 * @param branch
	 * @return
	 */
	public static String getTreeBranchItemsHtml(TreeBranch branch){
		// A null branch yields an empty string. Otherwise the branch is also exposed to every card
		// under the key branch.
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = "";
		if(branch!=null){
			velocityParams.put("branch", branch);
			Collection<TreeItem> branchItems =  branch.getTreeItems();
			if(branchItems!=null && branchItems.size()>0){
				for (TreeItem item : branchItems) {
					if (item instanceof TreeLeaf) {
						velocityParams.put("leaf", item);
						html += vm.getEncodedBody("", TREE_LEAF_ONLY_CARD, null, velocityParams);
					} else if (item instanceof TreeNode) {
						velocityParams.put("currentNode", item);
						html += vm.getEncodedBody("", TREE_NODE_ONLY_CARD, null, velocityParams);
					} 
				}
			}
			
			// Sub-branches always follow the branch's own items, and getBranches must not return
			// null.
			for (TreeBranch currBranch : branch.getBranches()) {
				velocityParams.put("currentBranch", currBranch);
				html += vm.getEncodedBody("", TREE_BRANCH_ONLY_CARD, null, velocityParams);
			}
		}
		return html;
	}
	
	

	/**
	 * Only currentNode is added, so a node card rendered here lacks mode and i18n, which
	 * getTrunkHtml supplies.
	 */
	public static String getTreeNodeOnlyCardHtml(TreeNode node){
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		velocityParams.put("currentNode", node);
		return vm.getEncodedBody("", TREE_NODE_ONLY_CARD, null, velocityParams);
	}
	
	public static String getTreeLeafOnlyCardHtml(TreeLeaf leaf){
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		velocityParams.put("leaf", leaf);
		return vm.getEncodedBody("", TREE_LEAF_ONLY_CARD, null, velocityParams);
	}
	/**
	 * Sets only currentBranch, the key getTrunkHtml and getTreeBranchItemsHtml use for branch
	 * cards.
	 */
	public static String getTreeBranchOnlyCardHtml(TreeBranch branch){
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		velocityParams.put("currentBranch", branch);
		return vm.getEncodedBody("", TREE_BRANCH_ONLY_CARD, null, velocityParams);
	}
}
