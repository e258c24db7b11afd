/* Stand-in for the KNIME Analytics Platform: a file name field with a chooser, bound to a string setting. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DialogComponentFileChooser extends DialogComponent {

    private final JTextField m_field = new JTextField(30);

    /**
     * historyID and validExtensions go unused here; KNIME keeps a history of chosen names under
     * historyID and filters the chooser by the extensions.
     */
    public DialogComponentFileChooser(final SettingsModelString model, final String historyID,
        final int dialogType, final boolean directoryOnly, final String... validExtensions) {
        super(model);
        m_field.setText(model.getStringValue());
        m_field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                if (!m_field.getText().equals(model.getStringValue())) {
                    model.setStringValue(m_field.getText());
                }
            }
        });
        final JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> {
            final JFileChooser chooser = new JFileChooser(m_field.getText());
            chooser.setDialogType(dialogType);
            chooser.setFileSelectionMode(directoryOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
            if (chooser.showDialog(m_field, null) == JFileChooser.APPROVE_OPTION) {
                m_field.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        getComponentPanel().add(m_field);
        getComponentPanel().add(browse);
    }

    @Override
    protected void updateComponent() {
        final String value = ((SettingsModelString)getModel()).getStringValue();
        if (!m_field.getText().equals(value)) {
            m_field.setText(value);
        }
    }
}
