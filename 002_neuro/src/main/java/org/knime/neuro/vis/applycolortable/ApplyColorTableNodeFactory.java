/*
 * Plugs the ApplyColorTable node into KNIME by creating its model, one view and a settings dialog.
 * Each factory method returns a fresh instance on every call.
 */
package org.knime.neuro.vis.applycolortable;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ApplyColorTable" Node.
 *
 */
public class ApplyColorTableNodeFactory
        extends NodeFactory<ApplyColorTableNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ApplyColorTableNodeModel createNodeModel() {
        return new ApplyColorTableNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ApplyColorTableNodeModel> createNodeView(final int viewIndex,
            final ApplyColorTableNodeModel nodeModel) {
    	// viewIndex is not read, so every index gets the same kind of view on the given model.
    	return new ApplyColorTableNodeView(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // The dialog adds no components, so it opens with nothing to edit.
        return new ApplyColorTableNodeDialog();
    }

}
