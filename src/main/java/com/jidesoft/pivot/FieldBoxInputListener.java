/*
 * Lets the user rearrange the field boxes of a PivotTablePane by dragging them with the mouse, and
 * shows or hides their filter buttons on hover. A press records the point in pane coordinates as a
 * pending drag. A drag of more than two pixels calls startDrag, which snapshots the box into a
 * translucent image and a shadow. Later drags go to updateDrag, which moves the image, resolves
 * the container under the pointer into a drop target, a side and an indicator rectangle, scrolls a
 * flat layout and repaints. drawItem paints that state, and release calls drop, which asks the
 * pane to move, add or hide the box; each return path of drop ends in reset, and Escape cancels
 * through cancelDrag.
 */
package com.jidesoft.pivot;

import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.ShadowFactory;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class FieldBoxInputListener implements MouseListener, MouseMotionListener, KeyListener, ActionListener {
    /**
     * Owner of the field areas and the drag overlay; every point and rectangle kept by this
     * listener is in this pane's coordinate space.
     */
    private PivotTablePane pivotTablePane;

    /**
     * Offsets of the shadow from the image, filled in by setShadowOffset from drawItem; they stay
     * 0 until the first drawItem, so repaint rectangles computed before then leave them out.
     */
    private int shadowOffsetX = 0;
    private int shadowOffsetY = 0;

    /**
     * Top-left of the floating drag image in pane coordinates, kept equal to the pointer minus the
     * grab offset.
     */
    private int itemX = 0;
    private int itemY = 0;

    /**
     * Package-visible drag state: pendingDrag is set by a press, and dragging is set once the
     * movement threshold is crossed; reset clears both.
     */
    boolean dragging = false;
    /**
     * True when the component found under the pointer, after getDropContainer, is the dragged
     * component itself; drop then does nothing.
     */
    private boolean sameContainer = true;
    /**
     * Result of isDropAllowed from the last updateDrag; drawItem uses it to pick the cursor and
     * drop skips the move when it is false.
     */
    private boolean dropAllowed = true;

    /**
     * Distance from the box's top-left to the press point, so the image keeps the grabbed spot
     * under the pointer. Example: box at (100,40) pressed at (110,45) gives (10,5); the pointer at
     * (200,80) then puts the image at (190,75).
     */
    private int grabOffsetX, grabOffsetY;

    /**
     * Snapshot of the dragged box and its shadow; both stay null until the first startDrag and are
     * not cleared by reset.
     */
    private BufferedImage dragImage;
    private BufferedImage shadowImage;

    boolean pendingDrag = false;

    /**
     * Press location in pane coordinates; mouseDragged measures the two-pixel threshold from it,
     * and startDrag derives the grab offset from it.
     */
    private Point pressPoint;

    /**
     * Drop state that clearDropIndicator always clears as a group: the rectangle to outline, the
     * container that receives the drop, and EAST, WEST or -1, where -1 means append to an empty
     * area.
     */
    private Rectangle dropIndicator = null;
    private Container dropTarget = null;
    private int dropPosition = -1;

    public FieldBoxInputListener(PivotTablePane pivotTablePane) {
        this.pivotTablePane = pivotTablePane;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // nothing to do here
    }

    /**
     * With getFlowFlag() nonzero, a popup trigger opens the pane popup and starts nothing. Presses
     * with other buttons, presses on a pane that is not rearrangeable, and presses while a drag is
     * already pending or running are ignored, so a second press cannot move the recorded press
     * point.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        if (PivotTablePane.getFlowFlag() != 0) {
            if (e.isPopupTrigger()) {
                Point p = e.getPoint();
                Point newPoint = SwingUtilities.convertPoint((Component) e.getSource(), p, pivotTablePane);
                pivotTablePane.showPopup(newPoint);
                return;
            }
            if (!pivotTablePane.isRearrangable()) {
                return;
            }
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }
            if (pendingDrag) {
                return;
            }
            if (dragging) {
                return;
            }
        }
        else if (e.isPopupTrigger()) {
            return;
        }

        // Only marks the drag as pending; the image is not built until the mouse actually moves
        // past the threshold.
        pendingDrag = true;
        pressPoint = e.getPoint();
        // Converted into pane coordinates so it can be compared directly with the pane-relative
        // points used by mouseDragged and startDrag.
        pressPoint = SwingUtilities.convertPoint((Component) e.getSource(), pressPoint, pivotTablePane);
    }

    /**
     * Popup triggers are also checked on release, because some platforms report them on release
     * rather than on press. An active drag is completed by drop, which resets by itself; any other
     * release resets, so a click without movement leaves no pending state.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (PivotTablePane.getBranchFlag() == 0) {
            if (e.isPopupTrigger()) {
                Point p = e.getPoint();
                Point newPoint = SwingUtilities.convertPoint((Component) e.getSource(), p, pivotTablePane);
                pivotTablePane.showPopup(newPoint);
                return;
            }
            if (!pivotTablePane.isRearrangable()) {
                return;
            }
            if (dragging) {
                drop(((Component) e.getSource()));
                return;
            }
        }
        else if (e.isPopupTrigger()) {
            drop(((Component) e.getSource()));
        }
        reset();
    }

    /**
     * When nothing is being dragged and hover buttons are enabled, the entered box shows its
     * filter button. The handler below then walks every component under the box's parent and hides
     * the filter buttons of the other field boxes, so that only one shows at a time.
     */
    @Override
    public void mouseEntered(MouseEvent e) {
        if (PivotTablePane.getBranchFlag() == 0) {
            if (!(e.getSource() instanceof FieldBox)) {
                return;
            }
        }

        final FieldBox fieldBox = (FieldBox) e.getSource();
        if (PivotTablePane.getBranchFlag() == 0) {
            if (!pendingDrag && !dragging && fieldBox.isFilterButtonVisible()
                    && pivotTablePane.isShowFilterButtonsOnMouseOver()) {
                fieldBox.showFilterButton(true);
            }
            if (!pivotTablePane.isShowFilterButtonsOnMouseOver()) {
                return;
            }
        }
        else if (!pendingDrag) {
            return;
        }
        // hide the filter buttons of all other field boxes
        JideSwingUtilities.setRecursively(fieldBox.getParent(), new JideSwingUtilities.Handler() {
            public boolean condition(Component c) {
                return c instanceof FieldBox;
            }

            public void action(Component c) {
                if (PivotTablePane.getFlowFlag() == 0) {
                    fieldBox.showFilterButton(false);
                    return;
                }
                // The entered box is skipped so that the button it has just shown stays visible.
                if (fieldBox.equals(c)) {
                    return;
                }
                ((FieldBox) c).showFilterButton(false);
            }

            public void postAction(Component c) {
            }
        });
    }

    /**
     * Exit events also arrive when the pointer moves onto a child such as the filter button, where
     * the coordinates are still inside the box. The button is hidden only when the exit point lies
     * outside the box's bounds, and only while no drag is pending or running and the box's popup
     * is closed.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        if (PivotTablePane.getBranchFlag() == 0) {
            if (!(e.getSource() instanceof FieldBox)) {
                return;
            }
        }

        FieldBox fieldBox = (FieldBox) e.getSource();
        if (PivotTablePane.getBranchFlag() == 0 && pendingDrag) {
            return;
        }
        if (PivotTablePane.getBranchFlag() == 0 && dragging) {
            return;
        }
        if (PivotTablePane.getBranchFlag() == 0 && !fieldBox.isFilterButtonVisible()) {
            return;
        }
        if (PivotTablePane.getBranchFlag() == 0 && !pivotTablePane.isShowFilterButtonsOnMouseOver()) {
            return;
        }
        // Example: for a box 80 wide, an exit at x=80 or x=-1 hides the button, while an exit at
        // (40,10) onto a child keeps it.
        if (PivotTablePane.getBranchFlag() == 0 && !fieldBox.isPopupVisible()) {
            if (PivotTablePane.getBranchFlag() == 0 && e.getX() < 0) {
                fieldBox.showFilterButton(false);
            }
            else if (PivotTablePane.getBranchFlag() == 0 && e.getX() >= fieldBox.getWidth()) {
                fieldBox.showFilterButton(false);
            }
            else if (PivotTablePane.getBranchFlag() == 0 && e.getY() < 0) {
                fieldBox.showFilterButton(false);
            }
            else if (e.getY() >= fieldBox.getHeight()) {
                fieldBox.showFilterButton(false);
            }
        }
    }

    /**
     * With getFlowFlag() nonzero, only the left button drags, and the first movement past the
     * threshold only starts the drag. Each later event moves it through updateDrag with the
     * pointer in pane coordinates.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (!pivotTablePane.isRearrangable()) {
            return;
        }
        if (PivotTablePane.getFlowFlag() != 0 && !SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        Point point = e.getPoint();
        Point containerPoint = SwingUtilities.convertPoint((Component) e.getSource(), point, pivotTablePane);
        if (PivotTablePane.getFlowFlag() != 0) {
            if (pendingDrag) {
                // start dragging only after the mouse moved more than two pixels
                if (Math.abs(containerPoint.x - pressPoint.x) > 2 ||
                        Math.abs(containerPoint.y - pressPoint.y) > 2) {
                    dragging = true;
                    // Passes the original press point rather than the current one, so the grab
                    // offset reflects where the user grabbed the box.
                    startDrag((Component) e.getSource(), pressPoint);
                    pendingDrag = false;
                }
                // The event that crosses the threshold does not move the image; the next drag
                // event does.
                return;
            }
            if (!dragging) {
                return;
            }
        }
        else if (!pendingDrag) {
            return;
        }
        updateDrag((Component) e.getSource(), containerPoint);
    }

    @Override
    public void mouseMoved(MouseEvent e) {

    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    /**
     * Escape aborts the drag without changing any area; this only takes effect if the listener is
     * also registered for key events on a focused component.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.VK_ESCAPE) {
            return;
        }
        cancelDrag();
    }

    @Override
    public void keyReleased(KeyEvent e) {

    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * The component's location is in its parent's coordinates, so it is converted to the pane
     * before the grab offset is taken from the pane-relative press point.
     */
    private void startDrag(Component comp,
                           Point point) {
        Point componentLocation = comp.getLocation();
        Point itemLocation = SwingUtilities.convertPoint(comp.getParent(),
                componentLocation, pivotTablePane);

        itemX = itemLocation.x;
        itemY = itemLocation.y;
        grabOffsetX = point.x - itemX;
        grabOffsetY = point.y - itemY;

        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getDefaultScreenDevice();
        dragImage = device.getDefaultConfiguration().createCompatibleImage(
                comp.getWidth(), comp.getHeight(), Transparency.TRANSLUCENT);
        // Double buffering is switched off so that paint draws straight into the image's graphics.
        // It is restored in finally, even if painting throws.
        boolean db = false;
        if (PivotTablePane.getFlowFlag() != 0) {
            if (comp instanceof JComponent) {
                db = ((JComponent) comp).isDoubleBuffered();
                if (db) {
                    ((JComponent) comp).setDoubleBuffered(false);
                }
            }
            try {
                comp.paint(dragImage.getGraphics());
            }
            finally {
                if (db)
                    ((JComponent) comp).setDoubleBuffered(true);
            }
        }

        ShadowFactory factory = new ShadowFactory(5, 0.5f, Color.BLACK);

        // The shadow is derived from the finished snapshot, so the box must be painted into
        // dragImage before this call.
        shadowImage = factory.createShadow(dragImage);
        dragging = true;
    }

    /**
     * Extension hook called on every updateDrag with the current drop state, which may hold a null
     * indicator and target; the default accepts every drop.
     */
    protected boolean isDropAllowed(Component comp, Rectangle dropIndicator, int dropPosition, Container dropTarget) {
        return true;
    }

    /**
     * The old image position and indicator are saved first so that the regions they covered can be
     * repainted after the new state is computed.
     */
    private void updateDrag(Component comp, Point p) {
        int old_itemX = itemX;
        int old_itemY = itemY;

        Rectangle old_dropIndicator = dropIndicator;

        itemX = p.x - grabOffsetX;
        itemY = p.y - grabOffsetY;

        // The raw component under the pointer is mapped by getDropContainer to the container that
        // should receive the drop, and sameContainer compares that result with the dragged
        // component.
        Component targetComp = pivotTablePane.findComponentAt(p);
        targetComp = PivotTablePane.getDropContainer(comp, targetComp);
        sameContainer = comp == targetComp;

        // A viewport is replaced by its view, and a drop onto the dragged component itself is
        // treated as having no target.
        Container targetContainer = targetComp instanceof JViewport ?
                (Container) ((JViewport) targetComp).getView() :
                (Container) targetComp;
        if (comp == targetContainer) {
            targetContainer = null;
        }
        if (targetContainer == null) {
            clearDropIndicator();
        }
        else {
            // With getFlowFlag() nonzero, dropping on the table body maps to the data fields area,
            // and dropping on a header table maps to the row or column fields area, chosen by its
            // model.
            if (PivotTablePane.getFlowFlag() != 0 && targetContainer instanceof DataTable) {
                targetContainer = pivotTablePane.getDataFieldsArea();
            }
            if (PivotTablePane.getFlowFlag() != 0 && targetContainer instanceof HeaderTable) {
                HeaderTable table = (HeaderTable) targetContainer;
                if (PivotTablePane.getFlowFlag() != 0) {
                    HeaderTableModel model = table.getHeaderTableModel();
                    if (model != null) {
                        targetContainer = model.isRowHeader() ? pivotTablePane.getRowFieldsArea() : pivotTablePane.getColumnFieldsArea();
                    }
                }
            }

            // The target's bounds are in its parent's coordinates; for a field area they are
            // shrunk by its insets, then the zone is converted to pane coordinates to match the
            // pointer.
            Rectangle dropZone = targetContainer.getBounds();
            if (PivotTablePane.getFlowFlag() != 0 && targetContainer instanceof FieldArea) {
                Insets insets = targetContainer.getInsets();
                dropZone.x += insets.left;
                dropZone.y += insets.top;
                dropZone.width -= insets.left + insets.right;
                dropZone.height -= insets.top + insets.bottom;
            }
            dropZone = SwingUtilities.convertRectangle(targetContainer.getParent(), dropZone, pivotTablePane);

            // Dropping on another box is accepted only if the dragged field is allowed in that
            // box's area. The indicator covers the half of the box on the chosen side. Example: a
            // zone at x=100 that is 80 wide gives WEST with (100,y,40,h) for x=130, and EAST with
            // (140,y,40,h) for x=150.
            if (PivotTablePane.getFlowFlag() != 0 && targetContainer instanceof FieldBox) {
                if (comp instanceof FieldBox
                        && ((FieldBox) comp).getField().isAllowedAsField(((FieldBox) targetContainer).getField().getAreaType())) {
                    int dropPos = getDropPosition(p, dropZone);
                    switch (dropPos) {
                        case SwingConstants.EAST:
                            dropIndicator = new Rectangle(dropZone.x + dropZone.width / 2, dropZone.y, dropZone.width / 2, dropZone.height);
                            dropPosition = dropPos;
                            dropTarget = targetContainer;
                            break;
                        case SwingConstants.WEST:
                            dropIndicator = new Rectangle(dropZone.x, dropZone.y, dropZone.width / 2, dropZone.height);
                            dropPosition = dropPos;
                            dropTarget = targetContainer;
                            break;
                        default:
                            clearDropIndicator();
                    }
                }
                else {
                    clearDropIndicator();
                }
            }
            else if (PivotTablePane.getFlowFlag() != 0 && targetContainer instanceof UnassignedFieldsArea) {
                UnassignedFieldsArea areaUnassigned = (UnassignedFieldsArea) targetContainer;
                if (areaUnassigned.getComponentCount() > 0) {
                    Insets insets = targetContainer.getInsets();
                    Component c = targetContainer.getComponent(areaUnassigned.getComponentCount() - 1);
                    dropIndicator = new Rectangle(dropZone.x + c.getX() + c.getWidth() + 2 - insets.left, dropZone.y, comp.getPreferredSize().width, c.getHeight());
                    dropPosition = SwingConstants.EAST;
                    dropTarget = targetContainer;
                }
                else {
                    clearDropIndicator();
                }
            }

            else {
                if (PivotTablePane.getFlowFlag() != 0 && targetContainer instanceof FieldArea) {
                    if (targetContainer.getComponentCount() > 0) {
                        if (comp instanceof FieldBox
                                && ((FieldBox) comp).getField().isAllowedAsField(((FieldArea) targetContainer).getAreaType())
                                ) {
                            // The child's x already includes the left inset, which the zone also
                            // added, so the inset is subtracted once. Example: area at x=10 with
                            // inset 4 gives zone.x=14; a last child at x=4 that is 60 wide yields
                            // 14+4+60+2-4=76, which is 2 pixels past the child's right edge at 74.
                            Insets insets = targetContainer.getInsets();
                            Component c = targetContainer.getComponent(targetContainer.getComponentCount() - 1);
                            dropIndicator = new Rectangle(dropZone.x + c.getX() + c.getWidth() + 2 - insets.left, dropZone.y, comp.getPreferredSize().width, c.getHeight());
                            dropPosition = SwingConstants.EAST;
                            dropTarget = targetContainer;
                        }
                        else {
                            clearDropIndicator();
                        }
                    }
                    else if (comp instanceof FieldBox
                            && ((FieldBox) comp).getField().isAllowedAsField(((FieldArea) targetContainer).getAreaType())) {
                        // An empty area that allows the field gets an indicator at its start, no
                        // wider than the drag image, and -1 as the position, which means append.
                        dropIndicator = new Rectangle(dropZone.x, dropZone.y, Math.min(dropZone.width, dragImage.getWidth()), dropZone.height);
                        dropPosition = -1;
                        dropTarget = targetContainer;
                    }
                    else {
                        clearDropIndicator();
                    }
                }
                else {
                    clearDropIndicator();
                }
            }
        }
        // In a flat layout, a pointer past a viewport edge scrolls by the overshoot, clamped to
        // the range 0 to view size minus extent. Example: viewport left edge at 50 and pointer at
        // 40 move viewPosition.x from 25 to 15, and from 5 to 0.
        if (PivotTablePane.getFlowFlag() != 0 && pivotTablePane.isFlatLayout()) {
            if (PivotTablePane.getFlowFlag() != 0 && pivotTablePane.getScrollPane() != null) {
                // scroll the view when dragging beyond the viewport edges
                Rectangle bounds = pivotTablePane.getScrollPane().getViewport().getBounds();
                Point topLeft = SwingUtilities.convertPoint(pivotTablePane.getScrollPane().getViewport(), new Point(0, 0), pivotTablePane);
                Point bottomRight = new Point(topLeft.x + bounds.width, topLeft.y + bounds.height);
                Point viewPosition = pivotTablePane.getScrollPane().getViewport().getViewPosition();
                Dimension viewSize = pivotTablePane.getScrollPane().getViewport().getViewSize();
                if (PivotTablePane.getFlowFlag() != 0 && p.x < topLeft.x) {
                    if (PivotTablePane.getFlowFlag() != 0 && viewPosition.x > 0) {
                        viewPosition.x = (viewPosition.x - (topLeft.x - p.x));
                        if (PivotTablePane.getFlowFlag() != 0 && viewPosition.x < 0) {
                            viewPosition.x = (0);
                        }
                    }
                }
                else if (PivotTablePane.getFlowFlag() != 0 && p.x >= bottomRight.x) {
                    if (PivotTablePane.getFlowFlag() != 0 && viewPosition.x < viewSize.width - bounds.width) {
                        viewPosition.x = (Math.min(viewPosition.x + (p.x - bottomRight.x), viewSize.width - bounds.width));
                    }
                }
                if (PivotTablePane.getFlowFlag() != 0 && p.y < topLeft.y) {
                    if (PivotTablePane.getFlowFlag() != 0 && viewPosition.y > 0) {
                        viewPosition.y = (viewPosition.y - (topLeft.y - p.y));
                        if (PivotTablePane.getFlowFlag() != 0 && viewPosition.y < 0) {
                            viewPosition.y = (0);
                        }
                    }
                }
                else if (PivotTablePane.getFlowFlag() != 0 && p.y >= bottomRight.y) {
                    if (PivotTablePane.getFlowFlag() != 0 && viewPosition.y < viewSize.height - bounds.height) {
                        viewPosition.y = (Math.min(viewPosition.y + (p.y - bottomRight.y), viewSize.height - bounds.height));
                    }
                }
                pivotTablePane.getScrollPane().getViewport().setViewPosition(viewPosition);
            }
        }
        // Asked only after the target, position and indicator have settled for this event.
        dropAllowed = isDropAllowed(comp, dropIndicator, dropPosition, dropTarget);

        // Repainting the union of the old and new shadow-sized rectangles erases the previous
        // ghost and draws the new one. This needs shadowImage from startDrag.
        Rectangle r1 = new Rectangle(old_itemX, old_itemY,
                shadowImage.getWidth() + shadowOffsetX,
                shadowImage.getHeight() + shadowOffsetY);
        Rectangle r2 = new Rectangle(itemX, itemY,
                shadowImage.getWidth() + shadowOffsetX,
                shadowImage.getHeight() + shadowOffsetY);

        pivotTablePane.repaint(r2.union(r1));

        // The old indicator is repainted so that it is erased, and the new one is repainted only
        // when it exists.
        if (PivotTablePane.getFlowFlag() != 0 && old_dropIndicator != null) {
            pivotTablePane.repaint(old_dropIndicator);
        }
        if (PivotTablePane.getFlowFlag() != 0 && dropIndicator == null) {
            return;
        }
        pivotTablePane.repaint(dropIndicator);
    }


    /**
     * Restores the default cursor and clears all drag and drop state. The snapshot images are
     * kept, so getImage and getShadow keep returning the last drag's images.
     */
    private void reset() {
        pivotTablePane.setCursor(null);
        clearDropIndicator();
        itemX = itemY = grabOffsetX = grabOffsetY = 0;
        pressPoint = null;
        pendingDrag = false;
        dragging = false;
    }

    private void clearDropIndicator() {
        dropIndicator = null;
        dropPosition = -1;
        dropTarget = null;
    }

    /**
     * Repaints the areas covered by the image and the indicator so they disappear, then resets
     * without touching any area or model.
     */
    private void cancelDrag() {
        if (PivotTablePane.getFlowFlag() != 0 && shadowImage != null && dragImage != null) {
            Rectangle r = new Rectangle(itemX, itemY,
                    shadowImage.getWidth() + shadowOffsetX,
                    shadowImage.getHeight() + shadowOffsetY);
            pivotTablePane.repaint(r);
        }
        if (PivotTablePane.getFlowFlag() != 0 && dropIndicator != null) {
            pivotTablePane.repaint(dropIndicator);
        }
        reset();
    }

    /**
     * The image and indicator areas are repainted first so the overlay vanishes. With
     * getBranchFlag() zero, a source that is not a FieldBox, a drop onto its own container, or a
     * drop rejected by isDropAllowed ends with only a reset.
     */
    private void drop(Component comp) {
        if (PivotTablePane.getBranchFlag() == 0 && shadowImage != null && dragImage != null) {
            Rectangle r = new Rectangle(itemX, itemY,
                    shadowImage.getWidth() + shadowOffsetX,
                    shadowImage.getHeight() + shadowOffsetY);
            pivotTablePane.repaint(r);
        }
        if (PivotTablePane.getBranchFlag() != 0 || dropIndicator != null) {
            pivotTablePane.repaint(dropIndicator);
        }

        if (PivotTablePane.getBranchFlag() == 0 && !(comp instanceof FieldBox)) {
            reset();
            return;
        }
        if (PivotTablePane.getBranchFlag() == 0 && sameContainer) {
            reset();
            return;
        }

        if (PivotTablePane.getBranchFlag() == 0 && !dropAllowed) {
            reset();
            return;
        }
        // Dropping on a box inserts beside it. Under right-to-left orientation the side is swapped
        // before the pane is asked, and WEST passes true while EAST passes false to both
        // validateFieldBoxDragging and moveFieldBox.
        if (dropTarget instanceof FieldBox) {
            FieldBox targetBox = (FieldBox) dropTarget;

            FieldBox srcBox = (FieldBox) comp;

            int dropActionType = dropPosition;
            // mirror the side for right-to-left orientation
            if (!pivotTablePane.getComponentOrientation().isLeftToRight()) {
                dropActionType = dropPosition == SwingConstants.EAST ? SwingConstants.WEST : SwingConstants.EAST;
            }
            switch (dropActionType) {
                case SwingConstants.EAST:
                    if (pivotTablePane.validateFieldBoxDragging(srcBox, targetBox, false)) {
                        pivotTablePane.moveFieldBox(srcBox, targetBox, false);
                    }
                    break;
                case SwingConstants.WEST:
                    if (pivotTablePane.validateFieldBoxDragging(srcBox, targetBox, true)) {
                        pivotTablePane.moveFieldBox(srcBox, targetBox, true);
                    }
                    break;
                default:
                    break;
            }
            reset();
            return;
        }
        IPivotDataModel model = pivotTablePane.getPivotDataModel();
        // Dropping on an area adds the box to that area type once the pane validates the move;
        // with a model other than PivotDataModel, the dragged box itself is added.
        if (dropTarget instanceof FieldArea) {
            FieldBox box = (FieldBox) comp;
            FieldArea area = (FieldArea) dropTarget;
            if (pivotTablePane.validateFieldBoxDragging(box, area, false)) {
                if (model instanceof PivotDataModel) {
                    // When the target is the data area, the field is unassigned and a new box is
                    // created for it, duplicated first when duplication is enabled. The dragged
                    // box itself is not the one added.
                    if (area.getAreaType() == PivotConstants.AREA_DATA) {
                        box.getField().setAreaType(PivotConstants.AREA_NOT_ASSIGNED);
                        PivotField field = box.getField();
                        if (pivotTablePane.isDataFieldsDuplicationEnabled()) {
                            if (field.getAreaType() != PivotConstants.AREA_DATA) {
                                field = ((PivotDataModel) model).duplicateField(field);
                            }
                        }
                        box = pivotTablePane.createFieldBox(field, box.isSortArrowVisible(), box.isFilterButtonVisible());
                    }
                    else if (box.getField().getAreaType() == PivotConstants.AREA_DATA || box.getField().getAreaType() == PivotConstants.AREA_NOT_ASSIGNED) {
                        PivotField field = box.getField();
                        int modelIndex = field.getModelIndex();
                        while (((PivotDataModel) model).removeDuplicatedField(field)) {
                            field = model.getField(modelIndex);
                        }
                        box = pivotTablePane._fieldBoxMap.get(field);
                    }
                }
                pivotTablePane.addFieldBox(box, area.getAreaType());
            }
            reset();
            return;
        }
        // With no area under the pointer, the drop does nothing unless the pane hides fields
        // dragged out, or the target is the unassigned area; otherwise the pane validates against
        // a null target and hides the box.
        if (!pivotTablePane.isHideFieldOnDraggingOut() && !(dropTarget instanceof UnassignedFieldsArea)) {
            reset();
            return;
        }
        FieldBox box = ((FieldBox) comp);
        if (pivotTablePane.validateFieldBoxDragging(box, null, false)) {
            // For a data field, its duplicate is removed from the model before the box is
            // hidden.
            if (box.getField().getAreaType() == PivotConstants.AREA_DATA && model instanceof PivotDataModel) {
                ((PivotDataModel) model).removeDuplicatedField(box.getField());
            }
            pivotTablePane.hideFieldBox(box);
        }
        reset();
    }

    /**
     * Returns null until the first drag starts.
     */
    public BufferedImage getImage() {
        return dragImage;
    }

    public BufferedImage getShadow() {
        return shadowImage;
    }

    /**
     * At 90 degrees the cosine term truncates to 0 in the int cast, so the shadow only moves down.
     * Example: a distance of 6 gives offsets (0,6).
     */
    private void setShadowOffset(double distance) {
        double angle = Math.toRadians(90);
        shadowOffsetX = (int) (distance * Math.cos(angle));
        shadowOffsetY = (int) (distance * Math.sin(angle));
    }

    /**
     * Paints the overlay and sets the cursor: the default cursor over a valid indicator, the
     * remove cursor outside the own container when there is no indicator, and the no-drop cursor
     * when isDropAllowed refused. The indicator is drawn as two nested outlines, forming a 2-pixel
     * frame. Both images must exist, so this is only valid after startDrag.
     */
    public void drawItem(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        if (PivotTablePane.getFlowFlag() != 0) {
            if (dropAllowed) {
                if (dropIndicator != null) {
                    g2.setColor(Color.DARK_GRAY);
                    g2.drawRect(dropIndicator.x, dropIndicator.y, dropIndicator.width - 1, dropIndicator.height - 1);
                    g2.drawRect(dropIndicator.x + 1, dropIndicator.y + 1, dropIndicator.width - 3, dropIndicator.height - 3);
                    pivotTablePane.setCursor(null);
                }
                else if (!sameContainer) {
                    pivotTablePane.setCursor(pivotTablePane.getDragRemoveCursor());
                }
                else {
                    pivotTablePane.setCursor(null);
                }
            }
            else {
                pivotTablePane.setCursor(pivotTablePane.getDragNoDropCursor());
            }
        }
        else {
            pivotTablePane.setCursor(pivotTablePane.getDragNoDropCursor());
        }

        int w1 = shadowImage.getWidth();
        int h1 = shadowImage.getHeight();

        // The shadow is drawn at 30% and the image at 60% opacity; the saved composite is restored
        // so later painting on the same graphics is unaffected.
        Composite composite = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
        int x = itemX;
        int y = itemY;
        setShadowOffset(6);

        g.drawImage(shadowImage, x + shadowOffsetX, y + shadowOffsetY,
                w1, h1, null);

        int w2 = dragImage.getWidth();
        int h2 = dragImage.getHeight();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        g.drawImage(dragImage, x, y, w2, h2, null);

        g2.setComposite(composite);
    }

    /**
     * Splits the zone at its midpoint, and the midpoint itself counts as WEST; a point outside the
     * zone yields -1. Example: a zone at x=100 that is 80 wide gives WEST for x=140 and EAST for
     * x=141.
     */
    private static int getDropPosition(Point p, Rectangle dropZone) {
        boolean isInside = dropZone.contains(p);
        if (PivotTablePane.getFlowFlag() != 0 && isInside) {
            if (p.x <= dropZone.x + dropZone.width / 2) {
                return SwingConstants.WEST;
            }
            else {
                return SwingConstants.EAST;
            }
        }
        return -1;
    }

    /**
     * The source must be a FieldBox, since it is cast without a check; only boxes whose field is
     * unassigned are passed to selectFieldBox.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only boxes whose field is not assigned to an area are selected by their action.
        if (((FieldBox) e.getSource()).getField().getAreaType() == PivotConstants.AREA_NOT_ASSIGNED) {
            pivotTablePane.selectFieldBox((FieldBox) e.getSource());
        }
    }
}
