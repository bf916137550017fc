// Stand-in for the outside component library: a popup window holding this panel.
package com.jidesoft.popup;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The popup's content is this panel. {@link #showPopup(int, int, Component)} puts it in a window
 * at screen coordinates. A press outside the popup and its owner, or the Escape key, hides it.
 * Listeners hear popupMenuWillBecomeVisible before it shows and popupMenuWillBecomeInvisible
 * before it hides. When resizable, dragging its bottom-right corner resizes it.
 */
public class JidePopup extends JPanel {
    private static final int GRIP = 8;

    private JWindow _window;
    private Component _owner;
    private Border _popupBorder;
    private Component _defaultFocusComponent;
    private boolean _resizable;

    private final AWTEventListener _outsideListener = new AWTEventListener() {
        public void eventDispatched(AWTEvent event) {
            if (event.getID() == KeyEvent.KEY_PRESSED && ((KeyEvent) event).getKeyCode() == KeyEvent.VK_ESCAPE) {
                hidePopup();
            }
            else if (event.getID() == MouseEvent.MOUSE_PRESSED) {
                Component c = ((MouseEvent) event).getComponent();
                if (c != null && SwingUtilities.getWindowAncestor(c) != _window && c != _window
                        && (_owner == null || !SwingUtilities.isDescendingFrom(c, _owner))) {
                    hidePopup();
                }
            }
        }
    };

    public JidePopup() {
        MouseAdapter resizer = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                setCursor(onGrip(e) ? Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR) : null);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (_window != null && getCursor().getType() == Cursor.SE_RESIZE_CURSOR) {
                    _window.setSize(Math.max(GRIP * 4, e.getX()), Math.max(GRIP * 4, e.getY()));
                    _window.validate();
                }
            }
        };
        addMouseListener(resizer);
        addMouseMotionListener(resizer);
    }

    private boolean onGrip(MouseEvent e) {
        return _resizable && e.getX() >= getWidth() - GRIP && e.getY() >= getHeight() - GRIP;
    }

    public void addPopupMenuListener(PopupMenuListener l) {
        listenerList.add(PopupMenuListener.class, l);
    }

    public void setOwner(Component owner) {
        _owner = owner;
    }

    public Border getPopupBorder() {
        return _popupBorder;
    }

    public void setPopupBorder(Border popupBorder) {
        _popupBorder = popupBorder;
        setBorder(popupBorder);
    }

    public boolean isPopupVisible() {
        return _window != null && _window.isVisible();
    }

    public void setDefaultFocusComponent(Component c) {
        _defaultFocusComponent = c;
    }

    public void setResizable(boolean resizable) {
        _resizable = resizable;
    }

    /**
     * Accepted for the caller: this popup is always attached to its owner.
     */
    public void setDetached(boolean detached) {
    }

    /**
     * Accepted for the caller: this popup is moved only by showing it again.
     */
    public void setDefaultMoveOperation(int operation) {
    }

    /**
     * Shows the popup with its top-left corner at the screen point (x, y).
     */
    public void showPopup(int x, int y, Component owner) {
        if (owner != null) {
            _owner = owner;
        }
        if (isPopupVisible()) {
            return;
        }
        firePopupMenuEvent(true);
        Window ownerWindow = _owner == null ? null : SwingUtilities.getWindowAncestor(_owner);
        _window = new JWindow(ownerWindow);
        _window.getContentPane().add(this);
        _window.pack();
        _window.setLocation(new Point(x, y));
        _window.setVisible(true);
        Toolkit.getDefaultToolkit().addAWTEventListener(_outsideListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        if (_defaultFocusComponent != null) {
            _defaultFocusComponent.requestFocus();
        }
    }

    public void hidePopup() {
        if (!isPopupVisible()) {
            return;
        }
        firePopupMenuEvent(false);
        Toolkit.getDefaultToolkit().removeAWTEventListener(_outsideListener);
        _window.setVisible(false);
        _window.getContentPane().remove(this);
        _window.dispose();
        _window = null;
    }

    private void firePopupMenuEvent(boolean visible) {
        PopupMenuEvent event = new PopupMenuEvent(this);
        for (PopupMenuListener l : listenerList.getListeners(PopupMenuListener.class)) {
            if (visible) {
                l.popupMenuWillBecomeVisible(event);
            }
            else {
                l.popupMenuWillBecomeInvisible(event);
            }
        }
    }
}
