package org.knime.neuro.vis.overlaymap;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "OverlayMap" Node.
 * Template Node.
 *
 */
public class OverlayMapNodeView extends NodeView<OverlayMapNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link OverlayMapNodeModel})
     */
    protected OverlayMapNodeView(final OverlayMapNodeModel nodeModel) {
        super(nodeModel);
        
    }

    /**
     * @see org.knime.core.node.NodeView#modelChanged()
     */
    @Override
    protected void modelChanged() {
        // This view draws nothing. It only checks that a model is attached. The raw type matches
        // the factory's NodeView declaration.
        OverlayMapNodeModel nodeModel = 
            (OverlayMapNodeModel)getNodeModel();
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
