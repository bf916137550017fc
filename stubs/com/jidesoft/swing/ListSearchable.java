// Stand-in for the outside component library: type-to-search for a JList.
package com.jidesoft.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * Typing into the list selects the next row whose text, from
 * {@link #convertElementToString(Object)}, starts with the typed characters (ignoring case).
 * Characters typed within a second of each other form one search text.
 */
public class ListSearchable {
    private static final long RESET_DELAY = 1000;

    private final JList _list;

    private final StringBuilder _searchText = new StringBuilder();

    private long _lastTyped;

    public ListSearchable(JList list) {
        _list = list;
        list.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char ch = e.getKeyChar();
                if (e.isConsumed() || Character.isISOControl(ch) || ch == KeyEvent.CHAR_UNDEFINED
                        || (ch == ' ' && _searchText.length() == 0) || e.isControlDown() || e.isAltDown()) {
                    return;
                }
                if (e.getWhen() - _lastTyped > RESET_DELAY) {
                    _searchText.setLength(0);
                }
                _lastTyped = e.getWhen();
                _searchText.append(ch);
                if (search(_searchText.toString())) {
                    e.consume();
                }
            }
        });
    }

    /**
     * Selects the first matching row, starting at the selected one and wrapping around.
     *
     * @return true if a row matched.
     */
    boolean search(String text) {
        ListModel model = _list.getModel();
        int size = model.getSize();
        int start = Math.max(_list.getSelectedIndex(), 0);
        String prefix = text.toLowerCase();
        for (int i = 0; i < size; i++) {
            int index = (start + i) % size;
            String s = convertElementToString(model.getElementAt(index));
            if (s != null && s.toLowerCase().startsWith(prefix)) {
                _list.setSelectedIndex(index);
                _list.ensureIndexIsVisible(index);
                return true;
            }
        }
        return false;
    }

    /**
     * The text that searches match against.
     */
    protected String convertElementToString(Object element) {
        return element == null ? "" : element.toString();
    }
}
