/*
 * Holds an ordered list of branches for one TreeRoot, kept apart from the inherited treeItems
 * list.
 */
package com.zalviria.synapse.core.tree.bean;

import java.util.ArrayList;
import java.util.Collection;

public class TreeTrunk extends TreeItem{
    
    /**
     * getBranches returns this live list. Branches added here do not appear in getTreeItems.
     */
    Collection<TreeBranch> branches = new  ArrayList<TreeBranch>();
    TreeRoot parent;
    
    public TreeTrunk(String treeType, String category, String trunkId, TreeRoot parent){
        super(treeType, category, trunkId);
        this.parent = parent;
    }
    
    public void addBranch(TreeBranch treeBranch){
        branches.add(treeBranch);
    }
    
    public Collection<TreeBranch> getBranches(){
        return branches;
    }
    
    public TreeRoot getParent(){
        return parent;
    }
    
}
