/*
 * A tree item that holds a link to the item it hangs under, which may be any TreeItem. The link is
 * set by the four-argument constructor or by setParentNode and is written as an element.
 */
package com.zalviria.synapse.core.tree.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TreeLeaf extends TreeItem{
    
    @XmlElement
    private TreeItem parentNode;
    
    public TreeLeaf(){}
    
    public TreeLeaf(String treeType, String category, String id, TreeItem parentNode){
        super(treeType, category, id);
        this.parentNode = parentNode;
    }
    
    public TreeItem getParentNode(){
        return parentNode;
    }
    
    public void setParentNode(TreeItem parentNode){
        this.parentNode = parentNode;
    }
    
}
