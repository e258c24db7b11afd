package org.knime.neuro.preprocessing.foldchange;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "FoldChange" Node.
 * Generates a fold change image
 * 
 *
 */
public class FoldChangeNodeView<T extends RealType<T>> extends NodeView<FoldChangeNodeModel<T>> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link FoldChangeNodeModel})
     */
    protected FoldChangeNodeView(final FoldChangeNodeModel<T> nodeModel) {
        super(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

    	// This view shows nothing, and the factory reports zero views. Here it only checks that a
    	// model is attached.
    	FoldChangeNodeModel<T> nodeModel =
            (FoldChangeNodeModel<T>)getNodeModel();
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
