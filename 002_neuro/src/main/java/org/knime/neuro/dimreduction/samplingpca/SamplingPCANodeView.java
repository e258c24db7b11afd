package org.knime.neuro.dimreduction.samplingpca;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "SamplingPCA" Node. It is empty
 * 
 *
 */
public class SamplingPCANodeView extends NodeView<SamplingPCANodeModel> {

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel
	 *            The model (class: {@link SamplingPCANodeModel})
	 */
	protected SamplingPCANodeView(final SamplingPCANodeModel nodeModel) {
		super(nodeModel);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelChanged() {

		// get the current model first
		SamplingPCANodeModel nodeModel = (SamplingPCANodeModel) getNodeModel();
		// The view draws nothing; this only asserts that a model is attached.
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
