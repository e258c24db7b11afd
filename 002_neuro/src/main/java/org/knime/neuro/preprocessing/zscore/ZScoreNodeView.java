package org.knime.neuro.preprocessing.zscore;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "ZScore" Node.
 *
 *
 * @param <T> the generic type
 */
public class ZScoreNodeView<T extends RealType<T>> extends NodeView<ZScoreNodeModel<T>> {

    /**
     * Creates a new view.
     *
     * @param nodeModel The model (class: {@link ZScoreNodeModel})
     */
    protected ZScoreNodeView(final ZScoreNodeModel<T> nodeModel) {
        // The view has no content of its own and only binds to the model.
        super(nodeModel);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

        // get the node model from the view
        final ZScoreNodeModel<T> nodeModel =
                (ZScoreNodeModel<T>)getNodeModel();
        // This check only runs when assertions are enabled.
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
