/* Stand-in for the KNIME Analytics Platform: a combo box of strings bound to a string setting. */
package org.knime.core.node.defaultnodesettings;

import java.util.Collection;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class DialogComponentStringSelection extends DialogComponent {

    private final JComboBox<String> m_box;

    public DialogComponentStringSelection(final SettingsModelString model, final String label,
        final Collection<String> list) {
        super(model);
        m_box = new JComboBox<>(list.toArray(new String[0]));
        m_box.setSelectedItem(model.getStringValue());
        m_box.addActionListener(e -> model.setStringValue((String)m_box.getSelectedItem()));
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(m_box);
    }

    @Override
    protected void updateComponent() {
        m_box.setSelectedItem(((SettingsModelString)getModel()).getStringValue());
    }
}
