/* Stand-in for the KNIME Analytics Platform: a check box bound to a boolean setting. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JCheckBox;

public class DialogComponentBoolean extends DialogComponent {

    private final JCheckBox m_box;

    public DialogComponentBoolean(final SettingsModelBoolean model, final String label) {
        super(model);
        m_box = new JCheckBox(label, model.getBooleanValue());
        m_box.addItemListener(e -> model.setBooleanValue(m_box.isSelected()));
        getComponentPanel().add(m_box);
    }

    @Override
    protected void updateComponent() {
        m_box.setSelected(((SettingsModelBoolean)getModel()).getBooleanValue());
    }
}
