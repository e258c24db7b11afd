package org.knime.neuro.preprocessing.zscore;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ZScore" Node.
 * Normalises images by their z-score (or centres them) along a chosen dimension.
 *
 * @param <T> the pixel type of the input images
 */
public class ZScoreNodeFactory<T extends RealType<T>> extends NodeFactory<ZScoreNodeModel<T>> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ZScoreNodeModel<T> createNodeModel() {
        return new ZScoreNodeModel<T>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ZScoreNodeModel<T>> createNodeView(final int viewIndex, final ZScoreNodeModel<T> nodeModel) {
        return new ZScoreNodeView<T>(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new ZScoreNodeDialog();
    }

}
