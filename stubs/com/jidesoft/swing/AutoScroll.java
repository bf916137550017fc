// Stand-in for the outside component library: scrolls while a drag is held at a component's edge.
package com.jidesoft.swing;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Watches drags on the component. While the mouse is dragged within {@link #EDGE} pixels of an
 * edge of its visible area (or beyond it), a timer calls {@link #autoScrolling(int)} on every tick
 * in that direction: 0 up, 1 down, 2 left, 4 right. Releasing the mouse or dragging back inside
 * stops it.
 */
public abstract class AutoScroll {
    static final int EDGE = 10;

    private final Component _component;

    private final Timer _timer;

    private int _direction = -1;

    private MouseEvent _lastEvent;

    public AutoScroll(Component scrollComponent) {
        _component = scrollComponent;
        _timer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                autoScrolling(_direction);
                if (isAutoScrolling() && _lastEvent != null) {
                    updateSelectionForEvent(_lastEvent, true);
                }
            }
        });
        MouseAdapter handler = new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                _lastEvent = e;
                int direction = directionAt(e.getPoint());
                if (direction < 0) {
                    stopAutoScrolling();
                }
                else if (direction != _direction || !isAutoScrolling()) {
                    _direction = direction;
                    _timer.start();
                    autoScrollingStarted(direction);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                stopAutoScrolling();
            }
        };
        scrollComponent.addMouseListener(handler);
        scrollComponent.addMouseMotionListener(handler);
    }

    private int directionAt(Point p) {
        Rectangle r = _component instanceof JComponent ? ((JComponent) _component).getVisibleRect()
                : new Rectangle(_component.getSize());
        if (p.y < r.y + EDGE) {
            return 0;
        }
        if (p.y >= r.y + r.height - EDGE) {
            return 1;
        }
        if (p.x < r.x + EDGE) {
            return 2;
        }
        if (p.x >= r.x + r.width - EDGE) {
            return 4;
        }
        return -1;
    }

    /**
     * Called after each scrolling tick with the last drag event. Does nothing by default.
     */
    public void updateSelectionForEvent(MouseEvent e, boolean dragEnabled) {
    }

    /**
     * Called once when scrolling starts in a direction. It may call {@link #stopAutoScrolling()}.
     */
    public void autoScrollingStarted(int direction) {
    }

    /**
     * Called on every timer tick while scrolling.
     */
    public void autoScrolling(int direction) {
    }

    public void stopAutoScrolling() {
        _timer.stop();
        _direction = -1;
    }

    public boolean isAutoScrolling() {
        return _timer.isRunning();
    }
}
