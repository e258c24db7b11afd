/*
 * Wires the sampling PCA node together by creating its model, one view bound to that model, and
 * its settings dialog.
 */
package org.knime.neuro.dimreduction.samplingpca;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the sampling PCA node.
 *
 */
public class SamplingPCANodeFactory 
        extends NodeFactory<SamplingPCANodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public SamplingPCANodeModel createNodeModel() {
        return new SamplingPCANodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // There is only one view, so createNodeView ignores viewIndex and always builds the same
        // view type.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<SamplingPCANodeModel> createNodeView(final int viewIndex,
            final SamplingPCANodeModel nodeModel) {
        // Each view gets the model instance it is passed, so it shows that node's results.
        return new SamplingPCANodeView(nodeModel);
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
        return new SamplingPCANodeDialog();
    }

}
