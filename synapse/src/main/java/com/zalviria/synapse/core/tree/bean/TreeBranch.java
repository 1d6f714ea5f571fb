/*
 * A tree item that holds child items and keeps a link to the branch above it. The children live in
 * the inherited treeItems list. getNodes, getLeaves and getBranches each scan that list and return
 * a new list holding only the children of one subtype, in insertion order. The parent link is set
 * by the four-argument constructor or by setParent, and getParentNode returns that same reference
 * typed as TreeItem. The expansion flag and the open and close icon values are only stored here
 * for whatever renders the tree.
 */
package com.zalviria.synapse.core.tree.bean;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TreeBranch extends TreeItem{
    
    /**
     * Child-to-parent reference, written as an element; nothing here adds this branch to the
     * parent's treeItems, so callers must link both directions themselves.
     */
    @XmlElement
    private TreeBranch parent;
    
    private boolean nodeExpanded;
    
    private boolean toggleIcon;
    private String openIcon;
    private String closeIcon;
    
    public TreeBranch(){}
    
    public TreeBranch(String treeType, String category, String id){
        super(treeType, category, id);
    }
    
    public TreeBranch(String treeType, String category, String id, TreeBranch parent){
        super(treeType, category, id);
        this.parent = parent;
    }
    
    /**
     * Each call builds a fresh list, so adding to it does not change the branch. A TreeBranch
     * child is not a TreeNode, so it is left out here and appears only in getBranches.
     */
    public Collection<TreeNode> getNodes(){
        Collection<TreeNode> nodes = new ArrayList<TreeNode>();
        for(TreeItem item : treeItems){
            if(item instanceof TreeNode){
                nodes.add((TreeNode)item);
            }
        }
        return nodes;
    }
    
    public Collection<TreeLeaf> getLeaves(){
        Collection<TreeLeaf> leaves = new ArrayList<TreeLeaf>();
        for(TreeItem item : treeItems){
            if(item instanceof TreeLeaf){
                leaves.add((TreeLeaf)item);
            }
        }
        return leaves;
    }
    
    public Collection<TreeBranch> getBranches(){
        Collection<TreeBranch> branches = new ArrayList<TreeBranch>();
        for(TreeItem item : treeItems){
            if(item instanceof TreeBranch){
                branches.add((TreeBranch)item);
            }
        }
        return branches;
    }
    
    public TreeBranch getParent(){
        return parent;
    }
    
    /**
     * Same reference as getParent, typed as TreeItem to match the getParentNode methods of
     * TreeLeaf and TreeNode.
     */
    public TreeItem getParentNode(){
        return parent;
    }

    public void setParent(TreeBranch parent) {
        this.parent = parent;
    }

    public boolean isToggleIcon() {
        return toggleIcon;
    }

    public void setToggleIcon(boolean toggleIcon) {
        this.toggleIcon = toggleIcon;
    }

    public String getOpenIcon() {
        return openIcon;
    }

    public void setOpenIcon(String openIcon) {
        this.openIcon = openIcon;
    }

    public String getCloseIcon() {
        return closeIcon;
    }

    public void setCloseIcon(String closeIcon) {
        this.closeIcon = closeIcon;
    }

    public boolean isNodeExpanded() {
        return nodeExpanded;
    }

    public void setNodeExpanded(boolean nodeExpanded) {
        this.nodeExpanded = nodeExpanded;
    }
    
}
