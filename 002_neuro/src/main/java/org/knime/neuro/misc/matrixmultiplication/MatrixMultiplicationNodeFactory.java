/*
 * Wires the matrix multiplication node into KNIME: the framework asks this factory for the model
 * that does the work, for a single view and for a dialog.
 */
package org.knime.neuro.misc.matrixmultiplication;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MatrixMultiplication" Node.
 */
public class MatrixMultiplicationNodeFactory 
        extends NodeFactory<MatrixMultiplicationNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public MatrixMultiplicationNodeModel createNodeModel() {
        return new MatrixMultiplicationNodeModel();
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
    public NodeView<MatrixMultiplicationNodeModel> createNodeView(final int viewIndex,
            final MatrixMultiplicationNodeModel nodeModel) {
        // Only one view is declared, so viewIndex is not consulted.
        return new MatrixMultiplicationNodeView(nodeModel);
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
        // The dialog adds no components, since the model stores no settings.
        return new MatrixMultiplicationNodeDialog();
    }
}
