// Stand-in for the outside component library.
package com.jidesoft.grid;

import com.jidesoft.filter.CustomFilterEditor;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A modal dialog around a {@link CustomFilterEditor} with OK and Cancel buttons.
 */
public class CustomFilterEditorDialog extends JDialog {
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELLED = 1;

    private int _dialogResult = RESULT_CANCELLED;

    public CustomFilterEditorDialog(Container owner, String title, CustomFilterEditor editor) {
        super(owner instanceof Window ? (Window) owner : owner == null ? null : SwingUtilities.getWindowAncestor(owner), title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JButton ok = new JButton(JideSwingUtilities.getOKString(getLocale()));
        JButton cancel = new JButton(JideSwingUtilities.getCancelString(getLocale()));
        ok.addActionListener(e -> close(RESULT_OK));
        cancel.addActionListener(e -> close(RESULT_CANCELLED));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(editor);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
    }

    private void close(int result) {
        _dialogResult = result;
        dispose();
    }

    /**
     * @return {@link #RESULT_OK} when the dialog was confirmed, else {@link #RESULT_CANCELLED}.
     */
    public int getDialogResult() {
        return _dialogResult;
    }
}
