package org.knime.neuro.misc.applymetadata;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "ApplyMetaData" Node. It is empty
 */
public class ApplyMetaDataNodeView extends NodeView<ApplyMetaDataNodeModel> {

    /**
     * Creates a new view.
     *
     * @param nodeModel The model (class: {@link ApplyMetaDataNodeModel})
     */
    protected ApplyMetaDataNodeView(final ApplyMetaDataNodeModel nodeModel) {
        // The view draws nothing.
        super(nodeModel);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

        // get the current model first
        ApplyMetaDataNodeModel nodeModel = (ApplyMetaDataNodeModel)getNodeModel();
        // Only checks that a model is attached.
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
