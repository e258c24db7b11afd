/*
 * Builds the CCIPCA node's model and dialog and declares that the node has no view.
 */
package org.knime.neuro.dimreduction.ccipca;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the CCIPCA node.
 *
 */
public class CCIPCANodeFactory 
        extends NodeFactory<CCIPCANodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public CCIPCANodeModel createNodeModel() {
        // Each call creates a new model whose settings start at their defaults.
        return new CCIPCANodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // The node has no view.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<CCIPCANodeModel> createNodeView(final int viewIndex,
            final CCIPCANodeModel nodeModel) {
        // No view index is valid, since getNrNodeViews returns 0.
        return null;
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
        // The dialog edits the same keys (K, SAMPLESIZE, ZSCORE, SCORE) that the model saves,
        // validates and loads.
        return new CCIPCANodeDialog();
    }

}
