package com.jidesoft.pivot;

import javax.swing.JPanel;

/**
 * The field chooser's list of the boxes of the fields in no area. Dropping a box on it takes the
 * field out of its area.
 */
public class UnassignedFieldsArea extends JPanel {
    private static final long serialVersionUID = 1L;
}
