/*
 * Supplies the framework with the parts of the image-to-table node: a fresh ImageToTableNodeModel
 * for each node instance, one view bound to that model, and a settings dialog. The view count
 * returned below limits the viewIndex values the framework passes to createNodeView.
 */
package org.knime.neuro.misc.imagetotable;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ImageToTable" Node.
 * 
 *
 */
public class ImageToTableNodeFactory 
        extends NodeFactory<ImageToTableNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageToTableNodeModel createNodeModel() {
        return new ImageToTableNodeModel();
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
    public NodeView<ImageToTableNodeModel> createNodeView(final int viewIndex,
            final ImageToTableNodeModel nodeModel) {
        // viewIndex is not consulted because only one view is declared.
        return new ImageToTableNodeView(nodeModel);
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
        return new ImageToTableNodeDialog();
    }

}
