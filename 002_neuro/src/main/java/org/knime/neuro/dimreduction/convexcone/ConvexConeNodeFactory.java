/*
 * Wires the convex cone node into KNIME by creating its model, one view and the settings dialog.
 */
package org.knime.neuro.dimreduction.convexcone;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class ConvexConeNodeFactory extends NodeFactory<ConvexConeNodeModel> {

    @Override
    public ConvexConeNodeModel createNodeModel() {
        return new ConvexConeNodeModel();
    }

    @Override
    public int getNrNodeViews() {
        // createNodeView ignores the index and returns a ConvexConeNodeView for any value, so this
        // count is what limits the views.
        return 1;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public NodeView<ConvexConeNodeModel> createNodeView(final int viewIndex, final ConvexConeNodeModel nodeModel) {
        return new ConvexConeNodeView(nodeModel);
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new ConvexConeNodeDialog();
    }

}
