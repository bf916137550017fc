// Stand-in for the outside component library: hooks run while a layout is saved or loaded.
package com.jidesoft.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface PersistenceUtilsCallback {
    /**
     * Runs after an element was written for the source object.
     */
    interface Save {
        void save(Document document, Element element, Object source);
    }

    /**
     * Runs after an element was read into the target object.
     */
    interface Load {
        void load(Document document, Element element, Object target);
    }
}
