package org.knime.neuro.preprocessing.histogramnormalisation;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "HistogramNormalisation" Node.
 * 
 *
 */
public class HistogramNormalisationNodeView extends NodeView<HistogramNormalisationNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link HistogramNormalisationNodeModel})
     */
    protected HistogramNormalisationNodeView(final HistogramNormalisationNodeModel nodeModel) {
        super(nodeModel);
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {
                    
        // The view holds no state; it only checks that a model is attached.
        HistogramNormalisationNodeModel nodeModel = 
            (HistogramNormalisationNodeModel)getNodeModel();
        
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
