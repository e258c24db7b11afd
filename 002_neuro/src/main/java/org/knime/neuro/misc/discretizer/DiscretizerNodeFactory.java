package org.knime.neuro.misc.discretizer;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Discretizer" Node.
 *
 * @param <T extends RealType<T>>
 */
@SuppressWarnings("deprecation")
public class DiscretizerNodeFactory<T extends RealType<T>> extends NodeFactory<DiscretizerNodeModel<T>> {
	//Creates a new DiscretizerNodeModel<T>

	@Override
	public DiscretizerNodeModel<T> createNodeModel() {
		// A new model is created for each node instance.
		return new DiscretizerNodeModel<T>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// No views are reported, so the framework offers none.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView<DiscretizerNodeModel<T>> createNodeView(final int viewIndex, final DiscretizerNodeModel<T> nodeModel) {
		return new DiscretizerNodeView<T>(nodeModel);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasDialog() {
		// True, so the framework opens the dialog built in createNodeDialogPane.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		//This dialog is shown
		return new DiscretizerNodeDialog();
	}
}
