/*
 * Registers the time-series filter node by supplying its model, a settings dialog and one view
 * bound to the model.
 */
package org.knime.neuro.misc.timeseriesfilter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "TimeseriesFilter" Node.
 * Node to filter out time series based on their shape
 *
 */
public class TimeseriesFilterNodeFactory 
        extends NodeFactory<TimeseriesFilterNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public TimeseriesFilterNodeModel createNodeModel() {
        return new TimeseriesFilterNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<TimeseriesFilterNodeModel> createNodeView(
    		final int viewIndex, final TimeseriesFilterNodeModel nodeModel) {
        // viewIndex is ignored. Because getNrNodeViews returns 1, only index 0 is requested, and
        // each call builds a new view on the given model.
        return new TimeseriesFilterNodeView(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // Each call builds a new dialog pane with number fields for the size and circularity
        // thresholds.
        return new TimeseriesFilterNodeDialog();
    }

}
