/*
 * Shows the model's images in one ZMapMainPanel, built from the model's settings and image list as
 * they are when the panel is made. Closing drops the panel and opening rebuilds it, so reopening
 * picks up data from the latest execute; modelChanged does not rebuild it.
 */
package org.knime.neuro.vis.showroom;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.NodeView;

public class ShowRoomNodeView<T extends RealType<T>> extends NodeView<ShowRoomNodeModel<T>> {

	private ZMapMainPanel<T> zMapPanel = null;

	protected ShowRoomNodeView(final ShowRoomNodeModel<T> nodeModel) {
		super(nodeModel);
		initPanel();
	}

	@Override
	protected void modelChanged() {

		ShowRoomNodeModel<T> nodeModel = this.getNodeModel();

		assert nodeModel != null;
	}

	@Override
	protected void onClose() {
		zMapPanel = null;
	}

	@Override
	protected void onOpen() {
		if (zMapPanel == null) {
			initPanel();
		}
	}

	private void initPanel() {
		zMapPanel = new ZMapMainPanel<T>(this.getNodeModel().getSettings(), this.getNodeModel().getImages());
		this.setComponent(zMapPanel);
	}
}
