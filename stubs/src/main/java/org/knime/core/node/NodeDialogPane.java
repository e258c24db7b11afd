/* Stand-in for the KNIME Analytics Platform: a node's settings dialog, a pane of tabs. */
package org.knime.core.node;

import java.awt.Component;

import javax.swing.JTabbedPane;

import org.knime.core.node.port.PortObjectSpec;

public abstract class NodeDialogPane {

    final JTabbedPane m_tabs = new JTabbedPane();

    protected NodeDialogPane() {
    }

    public void addTabAt(final int index, final String title, final Component component) {
        m_tabs.insertTab(title, null, component, null, Math.min(index, m_tabs.getTabCount()));
    }

    protected abstract void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs);

    protected abstract void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException;
}
