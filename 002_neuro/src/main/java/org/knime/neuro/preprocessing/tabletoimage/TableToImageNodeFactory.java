package org.knime.neuro.preprocessing.tabletoimage;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "TableToImage" Node.
 * Reads a dataTable and creates an output with one picture per row
 * 
 *
 */
public class TableToImageNodeFactory 
        extends NodeFactory<TableToImageNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public TableToImageNodeModel createNodeModel() {
        return new TableToImageNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // One view is offered. createNodeView ignores viewIndex and always builds the same view.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<TableToImageNodeModel> createNodeView(final int viewIndex,
            final TableToImageNodeModel nodeModel) {
        return new TableToImageNodeView(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // A dialog is reported even though it contains no components.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new TableToImageNodeDialog();
    }

}
