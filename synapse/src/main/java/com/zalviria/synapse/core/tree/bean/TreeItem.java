/*
 * Base bean for each entry in a tree. It holds identity (treeType, category, id, itemType),
 * display settings and a list of child items, and subclasses add parent links and typed views of
 * those children. Fields marked @XmlElement are bound by JAXB, and the Jackson annotation makes
 * JSON reading skip unknown properties. Actions and attributes stay null until the first addAction
 * or addAttribute, while the three row maps and the child list exist from construction. equals and
 * hashCode use only itemType and id, so two items sharing that pair count as one in hash sets and
 * in removeItem.
 */
package com.zalviria.synapse.core.tree.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TreeItem {

    @XmlElement
    private String treeType;
    @XmlElement
    private String category;
    @XmlElement
    private String id;
    @XmlElement
    private String name;
    /**
     * The four keys start as empty strings rather than null.
     */
    @XmlElement
    private String key1 = "";
    @XmlElement
    private String key2 = "";
    @XmlElement
    private String key3 = "";
    @XmlElement
    private String key4 = "";
    @XmlElement
    private String treeName;
    private String cssClass;
    private String style;
    private String iconUrl;
    /**
     * Level kept as text, starting at "0"; nothing here keeps it in step with the item's real
     * depth.
     */
    @XmlElement
    private String nodeLevel = "0";
    @XmlElement
    private String mode;
    /**
     * index, pageNumber and childCount are only stored; childCount is not derived from treeItems
     * and can differ from its size.
     */
    @XmlElement
    private int index;
    @XmlElement
    private int pageNumber;
    @XmlElement
    private int childCount;
    @XmlElement
    private String filterItem1;
    @XmlElement
    private String filterItem2;
    @XmlElement
    private String filterItem3;
    @XmlElement
    private String itemType;
    /**
     * Protected so subclasses can filter it by type; getTreeItems hands out this same list, not a
     * copy.
     */
    @XmlElement
    protected Collection<TreeItem> treeItems = new ArrayList<TreeItem>();

    private TreeActionBean prefixAnchor;
    /**
     * Null until addAction or setActions, so getActions can return null.
     */
    private Map<String, TreeActionBean> actions = null;
    private boolean nameEditable;
    /**
     * Selecting and dragging are allowed by default, while itemSelected and itemHighlighted start
     * false.
     */
    private boolean itemSelectable = true;
    private boolean itemSelectEnabled = true;
    private boolean draggable = true;
    /**
     * Null until addAttribute or setAttributes, so getAttributes can return null.
     */
    private Map<String, String> attributes;
    private boolean itemSelected = false;
    private boolean itemHighlighted = false;
    private String verticalBarColor;

    /**
     * LinkedHashMap keeps spans in the order they were added, so each row reads back in insertion
     * order. Putting an existing key replaces its span but keeps its first position.
     */
    private Map<String, Span> upperRowItems = new LinkedHashMap<String, Span>();
    private Map<String, Span> rightSideItems = new LinkedHashMap<String, Span>();
    private Map<String, Span> secondRowItems = new LinkedHashMap<String, Span>();

    private String rootPath;

    /**
     * Sets only identity. itemType stays null until setItemType, so until then equals and hashCode
     * compare a null itemType.
     */
    public TreeItem(String treeType, String category, String id) {
        this.treeType = treeType;
        this.category = category;
        this.id = id;
    }

    /**
     * No-argument constructor that JAXB and Jackson can use to create instances before filling
     * fields.
     */
    public TreeItem() {

    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey1() {
        return key1;
    }

    public void setKey1(String key1) {
        this.key1 = key1;
    }

    public String getKey2() {
        return key2;
    }

    public void setKey2(String key2) {
        this.key2 = key2;
    }

    public String getKey3() {
        return key3;
    }

    public void setKey3(String key3) {
        this.key3 = key3;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getNodeLevel() {
        return nodeLevel;
    }

    public void setNodeLevel(String nodeLevel) {
        this.nodeLevel = nodeLevel;
    }

    public Map<String, TreeActionBean> getActions() {
        return actions;
    }

    public void setActions(Map<String, TreeActionBean> actions) {
        this.actions = actions;
    }

    public boolean isNameEditable() {
        return nameEditable;
    }

    public void setNameEditable(boolean nameEditable) {
        this.nameEditable = nameEditable;
    }

    public boolean isItemSelectable() {
        return itemSelectable;
    }

    public void setItemSelectable(boolean itemSelectable) {
        this.itemSelectable = itemSelectable;
    }

    /**
     * Creates an ordered map on first use. A repeated key replaces the earlier action and keeps
     * its position.
     */
    public void addAction(String actionKey, TreeActionBean action) {
        if (actions == null) {
            actions = new LinkedHashMap<String, TreeActionBean>();
        }
        actions.put(actionKey, action);
    }

    public TreeActionBean getPrefixAnchor() {
        return prefixAnchor;
    }

    public void setPrefixAnchor(TreeActionBean prefixAnchor) {
        this.prefixAnchor = prefixAnchor;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * When it has to create the map it makes a HashMap, so attribute order is not kept, unlike
     * actions. A repeated key overwrites the earlier value.
     */
    public void addAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }
        attributes.put(key, value);
    }

    public String getCssClass() {
        return cssClass;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getTreeType() {
        return treeType;
    }

    public void setTreeType(String treeType) {
        this.treeType = treeType;
    }

    public boolean isItemSelected() {
        return itemSelected;
    }

    public void setItemSelected(boolean itemSelected) {
        this.itemSelected = itemSelected;
    }

    public boolean isItemHighlighted() {
        return itemHighlighted;
    }

    public void setItemHighlighted(boolean itemHighlighted) {
        this.itemHighlighted = itemHighlighted;
    }

    public String getKey4() {
        return key4;
    }

    public void setKey4(String key4) {
        this.key4 = key4;
    }

    public String getVerticalBarColor() {
        return verticalBarColor;
    }

    public void setVerticalBarColor(String verticalBarColor) {
        this.verticalBarColor = verticalBarColor;
    }

    public Map<String, Span> getSecondRowItems() {
        return secondRowItems;
    }

    /**
     * The add methods for the three rows put straight into the maps from construction, so they
     * need no null check.
     */
    public void addSecondRowItem(String key, Span value) {
        secondRowItems.put(key, value);
    }

    public Map<String, Span> getUpperRowItems() {
        return upperRowItems;
    }

    public void addUpperRowItem(String key, Span value) {
        upperRowItems.put(key, value);
    }

    public Map<String, Span> getRightSideItems() {
        return rightSideItems;
    }

    public void addRightSideItem(String key, Span value) {
        rightSideItems.put(key, value);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public String getFilterItem1() {
        return filterItem1;
    }

    public void setFilterItem1(String filterItem1) {
        this.filterItem1 = filterItem1;
    }

    public String getFilterItem2() {
        return filterItem2;
    }

    public void setFilterItem2(String filterItem2) {
        this.filterItem2 = filterItem2;
    }

    public String getFilterItem3() {
        return filterItem3;
    }

    public void setFilterItem3(String filterItem3) {
        this.filterItem3 = filterItem3;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getTreeName() {
        return treeName;
    }

    public void setTreeName(String treeName) {
        this.treeName = treeName;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    /**
     * Returns the live list, so changes made through it change this item's children.
     */
    public Collection<TreeItem> getTreeItems() {
        return treeItems;
    }

    /**
     * Appends without a duplicate check and without setting any parent link on the child.
     */
    public void addTreeItem(TreeItem treeItem) {
        treeItems.add(treeItem);
    }

    public boolean isItemSelectEnabled() {
        return itemSelectEnabled;
    }

    public void setItemSelectEnabled(boolean itemSelectEnabled) {
        this.itemSelectEnabled = itemSelectEnabled;
    }

    /**
     * Collection.remove uses equals, so this drops the first child with the same itemType and id,
     * even if that child is a different object. Example: removing a new item with itemType "node"
     * and id "7" drops an existing child built with that pair.
     */
    public void removeItem(TreeItem treeItem) {
        getTreeItems().remove(treeItem);
    }

    @Override
    public boolean equals(Object object) {
        // Null fields match null (Objects.equals). treeType, category and name are ignored, and so
        // is the class: a TreeNode and a TreeLeaf with the same itemType and id are equal.
        if (object instanceof TreeItem) {
            TreeItem inTreeItem = (TreeItem) object;
            if (Objects.equals(itemType, inTreeItem.getItemType()) && Objects.equals(id, inTreeItem.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built from itemType and id joined as text, with a null part read as "null". Example:
     * itemType "t" and id "5" give 37 * "t5".hashCode() + 1.
     */
    @Override
    public int hashCode() {
        // Because the parts are joined as text, itemType "ab" with id "c" hashes like "a" with
        // "bc"; equals still tells them apart.
        String combinedHash = itemType + id;
        int result = combinedHash.hashCode();
        return 37 * result + 1;
    }

}
