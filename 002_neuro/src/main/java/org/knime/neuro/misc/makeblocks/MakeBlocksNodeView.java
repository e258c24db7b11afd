package org.knime.neuro.misc.makeblocks;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "MakeBlocks" Node.
 * 
 *
 */
public class MakeBlocksNodeView extends NodeView<MakeBlocksNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link MakeBlocksNodeModel})
     */
    protected MakeBlocksNodeView(final MakeBlocksNodeModel nodeModel) {
        super(nodeModel);

        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {
        // Nothing is drawn; the cast and assert only check that a model is attached.
        MakeBlocksNodeModel nodeModel = 
            (MakeBlocksNodeModel)getNodeModel();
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
