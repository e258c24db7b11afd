/*
 * Registers the BackProject node with KNIME by supplying its model, a single view and a settings
 * dialog.
 */
package org.knime.neuro.misc.backproject;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "BackProject" Node.
 * 
 *
 */
public class BackProjectNodeFactory 
        extends NodeFactory<BackProjectNodeModel> {

   
    /**
     * {@inheritDoc}
     */
    @Override
    public BackProjectNodeModel createNodeModel() {
        return new BackProjectNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // KNIME asks createNodeView for views at indexes 0 up to this count.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<BackProjectNodeModel> createNodeView(final int viewIndex,
            final BackProjectNodeModel nodeModel) {
        // The index is ignored, so each request gets a new view over the same model.
        return new BackProjectNodeView(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // Returning true lets KNIME call createNodeDialogPane.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new BackProjectNodeDialog();
    }

}
