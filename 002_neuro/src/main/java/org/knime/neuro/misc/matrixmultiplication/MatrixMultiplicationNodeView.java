/*
 * Provides the node's single view, which draws nothing: opening and closing do no work, and a
 * model change only fetches the model and asserts that it exists.
 */
package org.knime.neuro.misc.matrixmultiplication;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "MatrixMultiplication" Node.
 */
public class MatrixMultiplicationNodeView 
        extends NodeView<MatrixMultiplicationNodeModel> {
    
    protected MatrixMultiplicationNodeView(final MatrixMultiplicationNodeModel nodeModel) {
       super(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {
        MatrixMultiplicationNodeModel nodeModel =
            (MatrixMultiplicationNodeModel)(getNodeModel());
        // Only checked when assertions are enabled; no display is updated.
        assert nodeModel != null;        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClose() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOpen() {
    }
    
}
