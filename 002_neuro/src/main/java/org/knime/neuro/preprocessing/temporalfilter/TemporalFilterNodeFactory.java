/*
 * Plugs the temporal filter into the KNIME node framework. It creates a fresh
 * TemporalFilterNodeModel and its settings dialog when asked. It reports zero views, which is why
 * createNodeView can return null.
 */
package org.knime.neuro.preprocessing.temporalfilter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class TemporalFilterNodeFactory extends NodeFactory<TemporalFilterNodeModel> {

	@Override
	public TemporalFilterNodeModel createNodeModel() {
		return new TemporalFilterNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		// The node has no view.
		return 0;
	}

	@Override
	public NodeView<TemporalFilterNodeModel> createNodeView(int viewIndex, TemporalFilterNodeModel nodeModel) {
		return null;
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new TemporalFilterNodeDialog();
	}


}
