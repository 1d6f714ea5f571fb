/*
 * Top node of a tree: a TreeNode with display flags for the whole tree and at most one trunk. It
 * starts visible, with the caption shown, the name hidden and a large, non-bold font. addTrunk
 * stores a single trunk, and getTrunk returns null until addTrunk is called.
 */
package com.zalviria.synapse.core.tree.bean;

public class TreeRoot extends TreeNode{
    
    private boolean visible = true;
    private boolean showName = false;
    private boolean showCaption = true;
    private boolean fontLarge = true; //defaults to true
    private boolean fontBold = false;
    
    private TreeTrunk trunk;

    public TreeRoot(String treeType, String category, String id) {
        super(treeType, category, id);
    }

    public boolean isShowName() {
        return showName;
    }

    public void setShowName(boolean showName) {
        this.showName = showName;
    }

    public boolean isShowCaption() {
        return showCaption;
    }

    public void setShowCaption(boolean showCaption) {
        this.showCaption = showCaption;
    }

    public boolean isFontLarge() {
        return fontLarge;
    }

    public void setFontLarge(boolean fontLarge) {
        this.fontLarge = fontLarge;
    }

    public boolean isFontBold() {
        return fontBold;
    }

    public void setFontBold(boolean fontBold) {
        this.fontBold = fontBold;
    }
    
    public TreeTrunk getTrunk(){
        return this.trunk;
    }
    
    /**
     * Replaces any earlier trunk. The trunk's own link back to its root comes only from the
     * TreeTrunk constructor.
     */
    public void addTrunk(TreeTrunk trunk){
        this.trunk = trunk;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    
    
}
