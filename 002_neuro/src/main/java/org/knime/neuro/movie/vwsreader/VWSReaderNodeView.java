package org.knime.neuro.movie.vwsreader;

import org.knime.core.node.NodeView;

/**
 * Node view of the &quot;VWSReader&quot; node.
 * 
 */
public class VWSReaderNodeView extends NodeView<VWSReaderNodeModel> {

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel
	 *            The model (class: {@link VWSReaderNodeModel})
	 */
	protected VWSReaderNodeView(final VWSReaderNodeModel nodeModel) {
		// This view has no content; it only stays tied to the model.
		super(nodeModel);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelChanged() {

		VWSReaderNodeModel nodeModel = (VWSReaderNodeModel) getNodeModel();
		// Only effective with Java assertions enabled.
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
