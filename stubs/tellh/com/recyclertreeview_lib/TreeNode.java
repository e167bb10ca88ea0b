// Stand-in for the RecyclerTreeView library (package tellh.com.recyclertreeview_lib), which no
// package registry serves. Written from this project's call sites; only what the project uses.
package tellh.com.recyclertreeview_lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One node of the tree shown by TreeViewAdapter: a content object, a parent, ordered children
 * and an expanded flag. A node without children is a leaf. Children may hold any
 * LayoutItemType, so levels of the tree can use different row layouts.
 */
public class TreeNode<T extends LayoutItemType> {
    private T content;
    private TreeNode<?> parent;
    private final List<TreeNode<?>> childList = new ArrayList<>();
    private boolean expand;

    public TreeNode(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }

    /** The node this one was added to, or null for a root. */
    public TreeNode<?> getParent() {
        return parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    /**
     * Appends a child and makes this node its parent (a child moved from another parent is
     * taken out of that parent's list first). Returns this node, so calls can be chained.
     */
    public TreeNode<T> addChild(TreeNode<?> child) {
        if (child == null) {
            throw new IllegalArgumentException("child is null");
        }
        if (child.parent != null) {
            child.parent.childList.remove(child);
        }
        child.parent = this;
        childList.add(child);
        return this;
    }

    /** The children in the order they were added (read-only view). */
    public List<TreeNode<?>> getChildList() {
        return Collections.unmodifiableList(childList);
    }

    public boolean isLeaf() {
        return childList.isEmpty();
    }

    public boolean isExpand() {
        return expand;
    }

    public void expand() {
        expand = true;
    }

    public void collapse() {
        expand = false;
    }

    /** Flips the expanded flag and returns the new value. */
    public boolean toggle() {
        expand = !expand;
        return expand;
    }

    /**
     * Depth in the tree: 0 for a root, 1 for its children, and so on. Worked out from the
     * parent chain each time, so it stays right when subtrees are built before being attached.
     */
    public int getHeight() {
        int height = 0;
        for (TreeNode<?> p = parent; p != null; p = p.parent) {
            height++;
        }
        return height;
    }

    @Override
    public String toString() {
        return "TreeNode{content=" + content + ", children=" + childList.size()
                + ", expand=" + expand + '}';
    }
}
