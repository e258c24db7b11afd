package org.knime.neuro.misc.timeseriesfilter;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "TimeseriesFilter" Node.
 * 
 *
 */
public class TimeseriesFilterNodeView extends NodeView<TimeseriesFilterNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link TimeseriesFilterNodeModel})
     */
    protected TimeseriesFilterNodeView(final TimeseriesFilterNodeModel nodeModel) {
        super(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

        // The view shows nothing. modelChanged only checks that a model is attached, and the
        // assert runs only with assertions enabled.
        TimeseriesFilterNodeModel nodeModel = 
            (TimeseriesFilterNodeModel)getNodeModel();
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
