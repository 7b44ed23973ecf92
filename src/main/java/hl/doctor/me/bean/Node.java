/*
 * A generic tree node holding its own id, its parent's id and a label, plus display state
 * (checked, expanded, icon, level) and links to its parent and children that are set from outside.
 * A new node starts unchecked, collapsed, at level 0, with no parent and an empty child list.
 */
package hl.doctor.me.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 树节点, linked to its parent by pId. TreeRecyclerAdapter fills parent, children and level from
 * the ids; a node without a parent is a root.
 */
public class Node<T> {

    private T id;
    private T pId;
    private String name;
    private boolean isCheck = false;
    private boolean isExpand = false;
    private int icon = -1;
    private int level = 0;
    private Node<T> parent;
    /**
     * Starts empty and is never replaced, so getChildren hands out this same mutable list and
     * callers add children to it directly.
     */
    private List<Node<T>> children = new ArrayList<>();

    public Node(T id, T pId, String name) {
        this.id = id;
        this.pId = pId;
        this.name = name;
    }

    public T getId() {
        return id;
    }

    public T getpId() {
        return pId;
    }

    public String getName() {
        return name;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Node<T> getParent() {
        return parent;
    }

    public void setParent(Node<T> parent) {
        this.parent = parent;
    }

    public List<Node<T>> getChildren() {
        return children;
    }

    /**
     * Tests the parent link, not pId, so a node counts as a root until setParent is called,
     * whatever its pId holds.
     */
    public boolean isRoot() {
        return parent == null;
    }

    /**
     * True while nothing has been added to the children list, so every node is a leaf until its
     * children are filled in.
     */
    public boolean isLeaf() {
        return children.isEmpty();
    }
}
