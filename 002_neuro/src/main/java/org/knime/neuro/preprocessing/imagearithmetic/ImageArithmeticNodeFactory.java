package org.knime.neuro.preprocessing.imagearithmetic;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ImageArithmetic" Node.
 * 
 * This node takes two movies and an arithmetic operation selected by the user
 * and outputs a movie. The input movies should have either the same length or 
 * the length of the first should be a multiple of the length of the second.
 *
 */
public class ImageArithmeticNodeFactory 
		extends NodeFactory<ImageArithmeticNodeModel> {
 
    /**
     * {@inheritDoc}
     */
    @Override
    public ImageArithmeticNodeModel createNodeModel() {
        return new ImageArithmeticNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // One view. createNodeView ignores viewIndex and always builds the same view.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ImageArithmeticNodeModel> createNodeView(final int viewIndex,
            final ImageArithmeticNodeModel nodeModel) {
        return new ImageArithmeticNodeView(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // Since this returns true, createNodeDialogPane must supply the operation and constants
        // pane.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new ImageArithmeticNodeDialog();
    }

	
}
