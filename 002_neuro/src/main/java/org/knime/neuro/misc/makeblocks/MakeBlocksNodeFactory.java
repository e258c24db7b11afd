/*
 * Hands the framework the pieces of the block-splitting node: a new MakeBlocksNodeModel per node,
 * one view on that model, and the dialog that edits the block length. The view count returned
 * below limits the viewIndex passed to createNodeView, which therefore ignores it.
 */
package org.knime.neuro.misc.makeblocks;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MakeBlocks" Node.
 * 
 *
 */
public class MakeBlocksNodeFactory 
        extends NodeFactory<MakeBlocksNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public MakeBlocksNodeModel createNodeModel() {
        return new MakeBlocksNodeModel();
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
    public NodeView<MakeBlocksNodeModel> createNodeView(final int viewIndex,
            final MakeBlocksNodeModel nodeModel) {
        return new MakeBlocksNodeView(nodeModel);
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
        return new MakeBlocksNodeDialog();
    }

}
