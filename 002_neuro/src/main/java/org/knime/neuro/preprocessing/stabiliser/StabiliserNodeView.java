package org.knime.neuro.preprocessing.stabiliser;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "Stabiliser" Node.
 * removes lateral movements in imaging data
 *
 */
public class StabiliserNodeView extends NodeView<StabiliserNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link StabiliserNodeModel})
     */
    protected StabiliserNodeView(final StabiliserNodeModel nodeModel) {
        super(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {
        StabiliserNodeModel nodeModel = 
            (StabiliserNodeModel)getNodeModel();
        // The view displays nothing; it only checks that a model is attached.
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
