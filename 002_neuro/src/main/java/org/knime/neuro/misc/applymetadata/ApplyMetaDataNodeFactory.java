package org.knime.neuro.misc.applymetadata;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ApplyMetaData" Node.
 * Put images and meta data (time series after PCA) together for further annotation processing
 */
public class ApplyMetaDataNodeFactory
        extends NodeFactory<ApplyMetaDataNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ApplyMetaDataNodeModel createNodeModel() {
        return new ApplyMetaDataNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // One view; createNodeView ignores the index.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ApplyMetaDataNodeModel> createNodeView(final int viewIndex,
            final ApplyMetaDataNodeModel nodeModel) {
        return new ApplyMetaDataNodeView(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // A dialog is offered even though it holds no settings.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new ApplyMetaDataNodeDialog();
    }

}
