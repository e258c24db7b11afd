/* Stand-in for the KNIME Analytics Platform: a dialog of settings components, a group shown as a titled panel. */
package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;

public class DefaultNodeSettingsPane extends NodeDialogPane {

    private final JPanel m_main = new JPanel();

    private JPanel m_current = m_main;

    private final List<DialogComponent> m_components = new ArrayList<>();

    public DefaultNodeSettingsPane() {
        m_main.setLayout(new BoxLayout(m_main, BoxLayout.Y_AXIS));
        addTabAt(0, "Options", m_main);
    }

    public void addDialogComponent(final DialogComponent component) {
        m_components.add(component);
        m_current.add(component.getComponentPanel());
    }

    public void createNewGroup(final String title) {
        m_current = new JPanel();
        m_current.setLayout(new BoxLayout(m_current, BoxLayout.Y_AXIS));
        m_current.setBorder(BorderFactory.createTitledBorder(title));
        m_main.add(m_current);
    }

    public void closeCurrentGroup() {
        m_current = m_main;
    }

    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs) {
        for (final DialogComponent c : m_components) {
            if (c.getModel() != null) {
                try {
                    c.getModel().loadSettingsFrom(settings);
                } catch (InvalidSettingsException e) {
                    // not among the model's settings: the component keeps its default
                }
            }
            c.loadSpecs(specs);
        }
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        for (final DialogComponent c : m_components) {
            if (c.getModel() != null) {
                c.getModel().saveSettingsTo(settings);
            }
        }
    }
}
