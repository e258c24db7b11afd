/*
 * Registers the stabiliser node: it creates a new model, one view bound to that model, and the
 * settings dialog.
 */
package org.knime.neuro.preprocessing.stabiliser;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Stabiliser" Node.
 * removes lateral movements in imaging data
 *
 */
public class StabiliserNodeFactory extends NodeFactory<StabiliserNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public StabiliserNodeModel createNodeModel() {
        return new StabiliserNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // A single view is declared.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<StabiliserNodeModel> createNodeView(final int viewIndex, final StabiliserNodeModel nodeModel) {
        // viewIndex is ignored, so every requested index gets a view of the same type for the
        // given model.
        return new StabiliserNodeView(nodeModel);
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
        return new StabiliserNodeDialog();
    }

}
