package org.knime.neuro.preprocessing.spatialfilter;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * SpatialFilter - KNIME Implementation.
 * @param <T> see T in {@link net.imglib2.img.Img} for more information
 */
public class SpatialFilterNodeFactory< T extends RealType< T>>
		extends NodeFactory<SpatialFilterNodeModel<T>> {

	/**
	 * Create class for later execution.
	 */
	@Override
	public SpatialFilterNodeModel<T> createNodeModel() {
		// Each call creates a fresh model.
		return new SpatialFilterNodeModel<T>();
	}

	@Override
	public int getNrNodeViews() {
		// No views are offered, so the framework does not request the view built in
		// createNodeView.
		return 0;
	}

	/**
	 * Create a graphic view for results.
	 */
	@Override
	public NodeView<SpatialFilterNodeModel<T>> createNodeView(final int viewIndex,
			final SpatialFilterNodeModel<T> nodeModel) {
		return new SpatialFilterNodeView<T>(nodeModel);
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	/**
	 * Makes dialog for choosing the image column, the dimension and the filter options.
	 */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		// Each call builds a new dialog with its own settings models.
		return new SpatialFilterNodeDialog<T>();
	}
}
