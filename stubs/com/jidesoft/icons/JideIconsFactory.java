// Stand-in for the outside component library: loads the library's icon resources.
package com.jidesoft.icons;

import java.net.URL;

import javax.swing.ImageIcon;

public final class JideIconsFactory {
    /**
     * Loads the icon at that path, relative to this package, or null when the resource is missing.
     */
    public static ImageIcon getImageIcon(String path) {
        URL url = JideIconsFactory.class.getResource(path);
        return url == null ? null : new ImageIcon(url);
    }
}
