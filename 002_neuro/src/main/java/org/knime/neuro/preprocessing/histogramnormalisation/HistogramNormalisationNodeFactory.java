/*
 * Creates the node's model, its one view and its settings dialog when the framework asks for them.
 */
package org.knime.neuro.preprocessing.histogramnormalisation;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class HistogramNormalisationNodeFactory extends NodeFactory<HistogramNormalisationNodeModel> {

	@Override
	public HistogramNormalisationNodeModel createNodeModel() {
		return new HistogramNormalisationNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		// Must agree with createNodeView, which ignores viewIndex and returns a new view over the
		// given model.
		return 1;
	}

	@Override
	public NodeView<HistogramNormalisationNodeModel> createNodeView(int viewIndex, HistogramNormalisationNodeModel nodeModel) {
		return new HistogramNormalisationNodeView(nodeModel);
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new HistogramNormalisationNodeDialog();
	}


}
