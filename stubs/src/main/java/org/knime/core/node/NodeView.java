/* Stand-in for the KNIME Analytics Platform: a view on a node's model; the host shows its component in a window. */
package org.knime.core.node;

import java.awt.Component;

public abstract class NodeView<T extends NodeModel> {

    private final T m_model;

    Component m_component;

    protected NodeView(final T nodeModel) {
        m_model = nodeModel;
    }

    protected T getNodeModel() {
        return m_model;
    }

    protected void setComponent(final Component component) {
        m_component = component;
    }

    protected abstract void modelChanged();

    protected abstract void onClose();

    protected abstract void onOpen();
}
