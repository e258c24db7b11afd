package org.knime.neuro.movie.vwstotxt;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "VwsToTxt" Node.
 * 
 *
 */
public class VwsToTxtNodeView extends NodeView<VwsToTxtNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link VwsToTxtNodeModel})
     */
    protected VwsToTxtNodeView(final VwsToTxtNodeModel nodeModel) {
        super(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

        // This view shows nothing; it only checks that a model is attached.
        VwsToTxtNodeModel nodeModel =
            (VwsToTxtNodeModel)getNodeModel();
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
