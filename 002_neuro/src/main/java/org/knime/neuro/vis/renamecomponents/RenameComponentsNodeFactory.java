/*
 * Registers the rename components node with KNIME by creating its model, one view over that model
 * and its settings dialog.
 */
package org.knime.neuro.vis.renamecomponents;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the rename components node.
 */
public class RenameComponentsNodeFactory 
        extends NodeFactory<RenameComponentsNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public RenameComponentsNodeModel createNodeModel() {
        return new RenameComponentsNodeModel<>();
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
    public NodeView<RenameComponentsNodeModel> createNodeView(final int viewIndex,
            final RenameComponentsNodeModel nodeModel) {
        // viewIndex is ignored, so every call returns a new view bound to the given model;
        // getNrNodeViews declares only one view.
        return new RenameComponentsNodeView(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // Returning true makes the framework use createNodeDialogPane for the node's configuration
        // dialog.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new RenameComponentsNodeDialog();
    }
}
