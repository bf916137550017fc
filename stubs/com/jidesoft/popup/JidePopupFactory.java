// Stand-in for the outside component library: creates popups.
package com.jidesoft.popup;

public class JidePopupFactory {
    private static final JidePopupFactory SHARED = new JidePopupFactory();

    public static JidePopupFactory getSharedInstance() {
        return SHARED;
    }

    /**
     * A new, hidden popup.
     */
    public JidePopup createPopup() {
        return new JidePopup();
    }
}
