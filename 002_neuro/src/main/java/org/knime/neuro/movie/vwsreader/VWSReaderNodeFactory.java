/*
 * Connects the VWS reader node to KNIME: each call returns a new VWSReaderNodeModel or
 * VWSReaderNodeDialog, hasDialog reports a dialog, and getNrNodeViews reports no views.
 */
package org.knime.neuro.movie.vwsreader;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "VWSReader" Node.
 */
public class VWSReaderNodeFactory 
        extends NodeFactory<VWSReaderNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public VWSReaderNodeModel createNodeModel() 
    {
        return new VWSReaderNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    public int getNrNodeViews() 
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<VWSReaderNodeModel> createNodeView(final int viewIndex, final VWSReaderNodeModel nodeModel) 
    {
        // Returns a VWSReaderNodeView for any index, even though getNrNodeViews reports zero
        // views.
        return new VWSReaderNodeView(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasDialog() 
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "deprecation" )
	@Override
    public NodeDialogPane createNodeDialogPane() 
    {
        return new VWSReaderNodeDialog();
    }
}
