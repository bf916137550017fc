// Stand-in for the outside component library: a JList with a check box on every row.
package com.jidesoft.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionListener;

/**
 * Paints a check box before each row's renderer. A row is checked when it is selected in the
 * {@link CheckBoxListSelectionModel}, which is separate from the list selection. Pressing on a
 * row's box, or the space key, toggles it; presses already consumed by an earlier listener are
 * left alone.
 */
public class CheckBoxList extends JList {
    private CheckBoxListSelectionModel _checkBoxListSelectionModel;

    private final ListSelectionListener _repainter = e -> repaint();

    private final CheckBoxCellRenderer _checkBoxRenderer = new CheckBoxCellRenderer();

    public CheckBoxList(Vector<?> listData) {
        super(listData);
        setCheckBoxListSelectionModel(new CheckBoxListSelectionModel());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                if (e.isConsumed() || index < 0 || !isEnabled()) {
                    return;
                }
                Rectangle cell = getCellBounds(index, index);
                int boxWidth = _checkBoxRenderer._checkBox.getPreferredSize().width;
                boolean onBox = getComponentOrientation().isLeftToRight()
                        ? e.getX() < cell.x + boxWidth : e.getX() >= cell.x + cell.width - boxWidth;
                if (cell.contains(e.getPoint()) && onBox) {
                    _checkBoxListSelectionModel.toggle(index);
                    e.consume();
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int index = getLeadSelectionIndex();
                if (e.getKeyCode() == KeyEvent.VK_SPACE && !e.isConsumed() && index >= 0 && index < getModel().getSize()) {
                    _checkBoxListSelectionModel.toggle(index);
                    e.consume();
                }
            }
        });
    }

    public CheckBoxListSelectionModel getCheckBoxListSelectionModel() {
        return _checkBoxListSelectionModel;
    }

    public void setCheckBoxListSelectionModel(CheckBoxListSelectionModel model) {
        if (_checkBoxListSelectionModel != null) {
            _checkBoxListSelectionModel.removeListSelectionListener(_repainter);
        }
        _checkBoxListSelectionModel = model;
        model.setModel(getModel());
        model.addListSelectionListener(_repainter);
        repaint();
    }

    /**
     * The renderer set on the list, wrapped so that a check box precedes it.
     */
    @Override
    public ListCellRenderer getCellRenderer() {
        // null while JList's constructor installs the default renderer
        if (_checkBoxRenderer == null) {
            return super.getCellRenderer();
        }
        _checkBoxRenderer._renderer = super.getCellRenderer();
        return _checkBoxRenderer;
    }

    private class CheckBoxCellRenderer extends JPanel implements ListCellRenderer {
        final JCheckBox _checkBox = new JCheckBox();

        ListCellRenderer _renderer;

        CheckBoxCellRenderer() {
            super(new BorderLayout());
            _checkBox.setOpaque(false);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = _renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            removeAll();
            _checkBox.setSelected(_checkBoxListSelectionModel.isSelectedIndex(index));
            _checkBox.setEnabled(list.isEnabled());
            setComponentOrientation(list.getComponentOrientation());
            add(_checkBox, BorderLayout.LINE_START);
            add(c, BorderLayout.CENTER);
            setBackground(c.getBackground());
            return this;
        }
    }
}
