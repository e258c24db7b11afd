package org.knime.neuro.preprocessing.spatialfilter;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "SpatialFilter" Node.
 */
public class SpatialFilterNodeView<T extends RealType<T>> extends NodeView<SpatialFilterNodeModel<T>> {

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel The model (class: {@link SpatialFilterNodeModel})
	 */
	protected SpatialFilterNodeView(final SpatialFilterNodeModel<T> nodeModel) {
		super(nodeModel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelChanged() {

		// This view shows nothing. The cast is unchecked, and the assert only runs when assertions
		// are enabled.
		SpatialFilterNodeModel<T> nodeModel =
				(SpatialFilterNodeModel<T>) getNodeModel();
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
