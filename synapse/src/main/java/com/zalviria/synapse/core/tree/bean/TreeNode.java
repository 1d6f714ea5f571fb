/*
 * A tree item whose children are read back by type, with a parent link typed as TreeItem.
 * getLeaves returns the TreeLeaf children. getNodes returns the TreeNode children and also builds
 * a new TreeNode for each other child whose itemType is "node", so plain items still come back as
 * nodes. That lets a child read as a plain TreeItem, for example from serialized data, behave as a
 * node.
 */
package com.zalviria.synapse.core.tree.bean;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TreeNode extends TreeItem {

    @XmlElement
    private TreeItem parent;
    private boolean nodeExpanded;

    public TreeNode() {

    }

    public TreeNode(String treeType, String category, String id, TreeItem parent) {
        super(treeType, category, id);
        this.parent = parent;
    }

    public TreeNode(String treeType, String category, String id) {
        super(treeType, category, id);
    }

    /**
     * Fresh list each call. A plain TreeItem child is never included here, unlike in getNodes.
     */
    public Collection<TreeLeaf> getLeaves() {
        Collection<TreeLeaf> leaves = new ArrayList<TreeLeaf>();
        for (TreeItem item : treeItems) {
            if (item instanceof TreeLeaf) {
                leaves.add((TreeLeaf) item);
            }
        }
        return leaves;
    }

    public boolean isNodeExpanded() {
        return nodeExpanded;
    }

    public void setNodeExpanded(boolean nodeExpanded) {
        this.nodeExpanded = nodeExpanded;
    }

    /**
     * Converted nodes are new objects on every call, so flags set on them, such as expansion, are
     * not kept in treeItems. They share the source item's child objects but hold them in their own
     * list. Example: a plain child with itemType "node", id "3" and two children gives a TreeNode
     * with id "3", this node as parent and those same two children.
     */
    public Collection<TreeNode> getNodes() {
        Collection<TreeNode> nodes = new ArrayList<TreeNode>();
        for (TreeItem item : treeItems) {
            if (item instanceof TreeNode) {
                nodes.add((TreeNode) item);
            } else if ("node".equals(item.getItemType())) {
                // Plain items typed as "node" are converted into TreeNode instances
                TreeNode node = new TreeNode(item.getTreeType(), item.getCategory(), item.getId(), this);
                // Only these fields are copied. key4, index, actions and the other display
                // settings keep their defaults.
                node.setTreeName(item.getTreeName());
                node.setName(item.getName());
                node.setKey1(item.getKey1());
                node.setKey2(item.getKey2());
                node.setKey3(item.getKey3());
                node.setNodeLevel(item.getNodeLevel());
                node.setMode(item.getMode());
                // An empty child list copies nothing, leaving the new node with no children.
                if(item.getTreeItems()!=null && item.getTreeItems().size()>0){
                    for(TreeItem treeItem : item.getTreeItems()){
                        node.addTreeItem(treeItem);
                    }
                }
                nodes.add(node);
            }
        }
        return nodes;
    }

    public TreeItem getParent() {
        return parent;
    }

    /**
     * Same reference as getParent, matching the accessor name used by TreeLeaf and TreeBranch.
     */
    public TreeItem getParentNode() {
        return parent;
    }

    public void setParent(TreeItem parent) {
        this.parent = parent;
    }

}
