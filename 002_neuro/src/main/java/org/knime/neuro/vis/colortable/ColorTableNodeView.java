package org.knime.neuro.vis.colortable;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "ColorTable" Node. Color table.
 * 
 */
public class ColorTableNodeView extends NodeView<ColorTableNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link ColorTableNodeModel})
     */
    protected ColorTableNodeView(final ColorTableNodeModel nodeModel) {
        // Only registers the model. There is no view state to set up.
        super(nodeModel);

    }

    /**
     * @see org.knime.core.node.NodeView#modelChanged()
     */
    @Override
    protected void modelChanged() {
        // This view draws nothing. It only checks that a model is attached.
        ColorTableNodeModel nodeModel = (ColorTableNodeModel)getNodeModel();
        assert nodeModel != null;
    }

    /**
     * @see org.knime.core.node.NodeView#onClose()
     */
    @Override
    protected void onClose() {
    }

    /**
     * @see org.knime.core.node.NodeView#onOpen()
     */
    @Override
    protected void onOpen() {
    }

}
