package org.knime.neuro.misc.backproject;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "BackProject" Node.
 * 
 *
 */
public class BackProjectNodeView extends NodeView<BackProjectNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link BackProjectNodeModel})
     */
    protected BackProjectNodeView(final BackProjectNodeModel nodeModel) {
        super(nodeModel);

        // TODO instantiate the components of the view here.

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

        // TODO retrieve the new model from your nodemodel and 
        // update the view.
        BackProjectNodeModel nodeModel = 
            (BackProjectNodeModel)getNodeModel();
        // The view shows nothing. It only checks that a model is attached.
        assert nodeModel != null;
        
        // be aware of a possibly not executed nodeModel! The data you retrieve
        // from your nodemodel could be null, empty, or invalid in any kind.
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClose() {
    
        // TODO things to do when closing the view
    
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOpen() {
        // TODO things to do when opening the view
    }

}
