package org.knime.neuro.misc.discretizer;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "Discretizer" Node.
 *
 * @param <T extends RealType<T>>
 */
public class DiscretizerNodeView<T extends RealType<T>> extends NodeView<DiscretizerNodeModel<T>> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link org.knime.neuro.misc.discretizer.DiscretizerNodeModel})
     */
    protected DiscretizerNodeView(final DiscretizerNodeModel<T> nodeModel) {
        super(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {
        // No content is shown. This only asserts that a model is attached, when assertions are
        // enabled.
        final DiscretizerNodeModel<T> nodeModel = (DiscretizerNodeModel<T>)getNodeModel();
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
