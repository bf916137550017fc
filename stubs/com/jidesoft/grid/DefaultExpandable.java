// Stand-in for the outside component library.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain tree node: parent, children, expanded and expandable flags.
 */
public class DefaultExpandable implements Expandable {
    private Expandable _parent;
    private final List<Expandable> _children = new ArrayList<>();
    private boolean _expanded = true;
    private boolean _expandable = true;

    public DefaultExpandable() {
    }

    public Expandable getParent() {
        return _parent;
    }

    public void setParent(Expandable parent) {
        _parent = parent;
    }

    public boolean hasChildren() {
        return !_children.isEmpty();
    }

    public int getChildrenCount() {
        return _children.size();
    }

    public List<Expandable> getChildren() {
        return _children;
    }

    /**
     * Appends the child and makes this node its parent.
     */
    public void addChild(Expandable child) {
        _children.add(child);
        child.setParent(this);
    }

    public boolean isExpanded() {
        return _expanded;
    }

    public void setExpanded(boolean expanded) {
        _expanded = expanded;
    }

    public boolean isExpandable() {
        return _expandable;
    }

    public void setExpandable(boolean expandable) {
        _expandable = expandable;
    }

    public int getNumberOfVisibleExpandable() {
        int n = 1;
        if (_expanded) {
            for (Expandable child : _children) {
                n += child.getNumberOfVisibleExpandable();
            }
        }
        return n;
    }
}
