// Stand-in for the outside component library: screen geometry helpers.
package com.jidesoft.utils;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

public final class PortingUtils {
    /**
     * Bounds of the screen that overlaps the rectangle most (the default screen when none does),
     * less the screen insets such as task bars when excludeInsets is true. Without a display the
     * space is unbounded.
     */
    public static Rectangle getContainingScreenBounds(Rectangle rect, boolean excludeInsets) {
        if (GraphicsEnvironment.isHeadless()) {
            return new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsConfiguration best = env.getDefaultScreenDevice().getDefaultConfiguration();
        long bestArea = 0;
        for (GraphicsDevice device : env.getScreenDevices()) {
            GraphicsConfiguration gc = device.getDefaultConfiguration();
            Rectangle overlap = gc.getBounds().intersection(rect);
            long area = overlap.isEmpty() ? 0 : (long) overlap.width * overlap.height;
            if (area > bestArea) {
                bestArea = area;
                best = gc;
            }
        }
        Rectangle bounds = best.getBounds();
        if (excludeInsets) {
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(best);
            bounds.x += insets.left;
            bounds.y += insets.top;
            bounds.width -= insets.left + insets.right;
            bounds.height -= insets.top + insets.bottom;
        }
        return bounds;
    }

    /**
     * The rectangle moved so that it lies on the screen holding it (its top-left corner wins when
     * it is larger than the screen).
     */
    public static Rectangle containsInScreenBounds(Component invoker, Rectangle rect) {
        Rectangle screen = getContainingScreenBounds(rect, true);
        Rectangle r = new Rectangle(rect);
        r.x = Math.max(screen.x, Math.min(r.x, screen.x + screen.width - r.width));
        r.y = Math.max(screen.y, Math.min(r.y, screen.y + screen.height - r.height));
        return r;
    }
}
