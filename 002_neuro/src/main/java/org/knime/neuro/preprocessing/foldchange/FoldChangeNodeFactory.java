/*
 * Wires the fold change node together for the framework: it builds a new model for each node
 * instance and its settings dialog. The factory reports zero views, although createNodeView can
 * still wrap the model in a FoldChangeNodeView.
 */
package org.knime.neuro.preprocessing.foldchange;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "FoldChange" Node.
 * Generates a fold change image
 * 
 * 
 */
public class FoldChangeNodeFactory<T extends RealType<T>> extends NodeFactory<FoldChangeNodeModel<T>> {

    /**
     * {@inheritDoc}
     */
    @Override
    public FoldChangeNodeModel<T> createNodeModel() {
        return new FoldChangeNodeModel<T>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Zero views means no view entry is offered for this node.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<FoldChangeNodeModel<T>> createNodeView(final int viewIndex, final FoldChangeNodeModel<T> nodeModel) {
        return new FoldChangeNodeView<T>(nodeModel);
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
        // The dialog's settings models share their keys with the model's, so a new dialog reads
        // and writes the same entries.
        return new FoldChangeNodeDialog();
    }

}
