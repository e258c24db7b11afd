/*
 * Wires the image-extractor node together for KNIME: it builds the node model and the dialog that
 * picks the image column, and declares no views.
 */
package org.knime.neuro.movie.imageextractor;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 *
 * Defines the node's structure.
 *
 */
public class ImageExtractorNodeFactory extends
		NodeFactory<ImageExtractorNodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ImageExtractorNodeModel createNodeModel() {
		return new ImageExtractorNodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// No views are declared, so this count stays at zero.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView<ImageExtractorNodeModel> createNodeView(final int viewIndex,
			final ImageExtractorNodeModel nodeModel) {
		// The view index is ignored; each call returns a new view on the given model.
		return new ImageExtractorNodeView(nodeModel);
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
		return new ImageExtractorNodeDialog();
	}

}
