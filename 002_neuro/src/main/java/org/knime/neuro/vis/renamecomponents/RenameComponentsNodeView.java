package org.knime.neuro.vis.renamecomponents;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "RenameComponentsNode" Node.
 *
 */
public class RenameComponentsNodeView extends NodeView<RenameComponentsNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link RenameComponentsNodeModel})
     */
    protected RenameComponentsNodeView(final RenameComponentsNodeModel nodeModel) {
        super(nodeModel);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

        RenameComponentsNodeModel nodeModel = 
            (RenameComponentsNodeModel)getNodeModel();
        // Only checks that a model is attached; the view draws nothing itself, as editing happens
        // in the dialog shown during execution.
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
