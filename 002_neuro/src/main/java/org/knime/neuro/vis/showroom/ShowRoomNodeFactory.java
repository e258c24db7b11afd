/*
 * Wires the show-room node together: each call creates a new model, one view bound to the given
 * model, or the settings dialog. The type parameter T flows from factory to model and view, so all
 * three agree on pixel type.
 */
package org.knime.neuro.vis.showroom;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class ShowRoomNodeFactory<T extends RealType<T>> extends NodeFactory<ShowRoomNodeModel<T>> {

	public ShowRoomNodeFactory() {
	}

	@Override
	public ShowRoomNodeModel<T> createNodeModel() {

		return new ShowRoomNodeModel<T>();
	}

	@Override
	public int getNrNodeViews() {

		return 1;
	}

	@Override
	public NodeView<ShowRoomNodeModel<T>> createNodeView(final int viewIndex, final ShowRoomNodeModel<T> nodeModel) {

		return new ShowRoomNodeView<T>(nodeModel);
	}

	@Override
	public boolean hasDialog() {

		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {

		return new ShowRoomNodeDialog();
	}

}
