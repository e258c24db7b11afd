package org.knime.neuro.misc.imagetotable;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "ImageToTable" Node.
 * 
 *
 */
public class ImageToTableNodeView extends NodeView<ImageToTableNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link ImageToTableNodeModel})
     */
    protected ImageToTableNodeView(final ImageToTableNodeModel nodeModel) {
        super(nodeModel);

        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {
        // Nothing is drawn; the cast and assert only check that a model is attached.
        ImageToTableNodeModel nodeModel = 
            (ImageToTableNodeModel)getNodeModel();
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
