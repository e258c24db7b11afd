/*
 * Supplies the node's single view, which has no display logic. On a model change it only fetches
 * its model and asserts that the model is present.
 */
package org.knime.neuro.dimreduction.convexcone;

import org.knime.core.node.NodeView;

public class ConvexConeNodeView extends NodeView<ConvexConeNodeModel> {

    protected ConvexConeNodeView(final ConvexConeNodeModel nodeModel) {
        super(nodeModel);


    }

    @Override
    protected void modelChanged() {

        ConvexConeNodeModel nodeModel = (ConvexConeNodeModel)getNodeModel();
        assert nodeModel != null;
        
        
    }

    @Override
    protected void onClose() {
    }

    @Override
    protected void onOpen() {
    }
    
}
