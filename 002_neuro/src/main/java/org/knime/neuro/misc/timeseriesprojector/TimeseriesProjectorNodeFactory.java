/*
 * Registers the TimeseriesProjector node with KNIME by building its model, one view and a dialog
 * pane. The framework first gets a model from createNodeModel and then passes that same model to
 * createNodeView, so the view only observes the model it is given.
 */
package org.knime.neuro.misc.timeseriesprojector;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "TimeseriesProjector" Node.
 */
public class TimeseriesProjectorNodeFactory 
        extends NodeFactory<TimeseriesProjectorNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public TimeseriesProjectorNodeModel createNodeModel() {
        return new TimeseriesProjectorNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With a count of 1, createNodeView is only asked for index 0, which is why it ignores
        // viewIndex.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<TimeseriesProjectorNodeModel> createNodeView(final int viewIndex,
            final TimeseriesProjectorNodeModel nodeModel) {
        return new TimeseriesProjectorNodeView(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // Returning true makes the framework show the pane from createNodeDialogPane, and that
        // dialog adds no setting components.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new TimeseriesProjectorNodeDialog();
    }

}
