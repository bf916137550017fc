// Stand-in for the outside component library: Swing helpers.
package com.jidesoft.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.UIManager;

public final class JideSwingUtilities {
    /**
     * Work done by {@link #setRecursively(Component, Handler)} on each component.
     */
    public interface Handler {
        boolean condition(Component c);

        void action(Component c);

        void postAction(Component c);
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Puts the listener at position index among the component's mouse listeners.
     */
    public static void insertMouseListener(Component component, MouseListener listener, int index) {
        MouseListener[] listeners = component.getMouseListeners();
        for (MouseListener l : listeners) {
            component.removeMouseListener(l);
        }
        List<MouseListener> ordered = new ArrayList<MouseListener>(Arrays.asList(listeners));
        ordered.add(Math.max(0, Math.min(index, ordered.size())), listener);
        for (MouseListener l : ordered) {
            component.addMouseListener(l);
        }
    }

    /**
     * Walks the component and its descendants: where condition holds, action runs before the
     * children are visited and postAction after them.
     */
    public static void setRecursively(Component c, Handler handler) {
        boolean matches = handler.condition(c);
        if (matches) {
            handler.action(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                setRecursively(child, handler);
            }
        }
        if (matches) {
            handler.postAction(c);
        }
    }

    /**
     * Sets the client property on every JComponent in the tree.
     */
    public static void putClientPropertyRecursively(Component c, final String key, final Object value) {
        setRecursively(c, new Handler() {
            public boolean condition(Component comp) {
                return comp instanceof JComponent;
            }

            public void action(Component comp) {
                ((JComponent) comp).putClientProperty(key, value);
            }

            public void postAction(Component comp) {
            }
        });
    }

    public static String getOKString(Locale locale) {
        return UIManager.getString("OptionPane.okButtonText", locale);
    }

    public static String getCancelString(Locale locale) {
        return UIManager.getString("OptionPane.cancelButtonText", locale);
    }
}
