package org.knime.neuro.preprocessing.imagearithmetic;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "ImageArithmetic" Node.
 * 
 * This node takes two movies and an arithmetic operation selected by the user
 * and outputs a movie. The input movies should have either the same length or 
 * the length of the first should be a multiple of the length of the second.
 *
 */
public class ImageArithmeticNodeView extends
		NodeView<ImageArithmeticNodeModel> {

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel
	 *            The model (class: {@link ImageArithmeticNodeModel})
	 */
	protected ImageArithmeticNodeView(final ImageArithmeticNodeModel nodeModel) {
		// The view is bound to this model and adds no content.
		super(nodeModel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelChanged() {

		// Nothing is displayed; this only asserts that a model is attached.
		ImageArithmeticNodeModel nodeModel = (ImageArithmeticNodeModel) getNodeModel();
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
