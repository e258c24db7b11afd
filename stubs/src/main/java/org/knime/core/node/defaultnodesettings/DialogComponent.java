/* Stand-in for the KNIME Analytics Platform: a Swing component bound to a settings model. */
package org.knime.core.node.defaultnodesettings;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;

import org.knime.core.node.port.PortObjectSpec;

public abstract class DialogComponent {

    private final JPanel m_panel = new JPanel();

    private final SettingsModel m_model;

    protected DialogComponent(final SettingsModel model) {
        m_model = model;
        if (model != null) {
            model.addChangeListener(e -> {
                updateComponent();
                setEnabled(m_panel, model.isEnabled());
            });
        }
    }

    public JPanel getComponentPanel() {
        return m_panel;
    }

    public SettingsModel getModel() {
        return m_model;
    }

    /** Shows the model's value. */
    protected abstract void updateComponent();

    /** Takes the specs of the dialog's input ports. */
    protected void loadSpecs(final PortObjectSpec[] specs) {
    }

    private static void setEnabled(final Component c, final boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container) {
            for (final Component child : ((Container)c).getComponents()) {
                setEnabled(child, enabled);
            }
        }
    }
}
