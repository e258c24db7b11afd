/* Stand-in for the KNIME Analytics Platform: radio buttons bound to a string setting. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class DialogComponentButtonGroup extends DialogComponent {

    private final JRadioButton[] m_buttons;

    private final String[] m_commands;

    public DialogComponentButtonGroup(final SettingsModelString model, final String label, final boolean vertical,
        final String[] labels, final String[] actionCommands) {
        super(model);
        m_commands = actionCommands;
        m_buttons = new JRadioButton[labels.length];
        getComponentPanel().setLayout(
            new BoxLayout(getComponentPanel(), vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        if (!label.isEmpty()) {
            getComponentPanel().setBorder(BorderFactory.createTitledBorder(label));
        }
        final ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < labels.length; i++) {
            final String command = actionCommands[i];
            m_buttons[i] = new JRadioButton(labels[i]);
            m_buttons[i].addActionListener(e -> model.setStringValue(command));
            group.add(m_buttons[i]);
            getComponentPanel().add(m_buttons[i]);
        }
        updateComponent();
    }

    @Override
    protected void updateComponent() {
        final String value = ((SettingsModelString)getModel()).getStringValue();
        for (int i = 0; i < m_buttons.length; i++) {
            m_buttons[i].setSelected(m_commands[i].equals(value));
        }
    }
}
