package org.knime.neuro.vis.applycolortable;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "ApplyColorTable" Node.
 * 
 *
 */
public class ApplyColorTableNodeView extends NodeView<ApplyColorTableNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link ApplyColorTableNodeModel})
     */
    protected ApplyColorTableNodeView(final ApplyColorTableNodeModel nodeModel) {
        super(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

        // The view only checks that the model reference is set; nothing is read from the model or
        // drawn.
        ApplyColorTableNodeModel nodeModel = 
            (ApplyColorTableNodeModel)getNodeModel();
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
