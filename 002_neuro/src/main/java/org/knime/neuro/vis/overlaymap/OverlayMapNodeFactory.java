/*
 * Builds the parts of the OverlayMap node: its model, its one view and the outline dialog. Each
 * call returns a new instance. The view index is ignored because only one view exists.
 */
package org.knime.neuro.vis.overlaymap;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "OverlayMap" Node.
 */
public class OverlayMapNodeFactory
        extends NodeFactory<OverlayMapNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public OverlayMapNodeModel createNodeModel() {
        return new OverlayMapNodeModel<>();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Must match the single view that createNodeView builds.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<OverlayMapNodeModel> createNodeView(final int viewIndex,
            final OverlayMapNodeModel nodeModel) {
        return new OverlayMapNodeView(nodeModel);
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
        return new OverlayMapNodeDialog();
    }

}
