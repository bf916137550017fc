// Stand-in for the outside component library.
package com.jidesoft.grid;

import java.util.List;

/**
 * A node of a tree that can be expanded or collapsed.
 */
public interface Expandable {
    Expandable getParent();

    void setParent(Expandable parent);

    boolean hasChildren();

    int getChildrenCount();

    List<Expandable> getChildren();

    boolean isExpanded();

    void setExpanded(boolean expanded);

    boolean isExpandable();

    /**
     * @return the rows the node occupies when displayed: itself plus its descendants reachable
     * through expanded nodes.
     */
    int getNumberOfVisibleExpandable();
}
