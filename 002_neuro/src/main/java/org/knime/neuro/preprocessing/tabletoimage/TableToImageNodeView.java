package org.knime.neuro.preprocessing.tabletoimage;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "TableToImage" Node.
 * Reads a dataTable and creates output with a picture per row
 * 
 *
 */
public class TableToImageNodeView extends NodeView<TableToImageNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link TableToImageNodeModel})
     */
    protected TableToImageNodeView(final TableToImageNodeModel nodeModel) {
        super(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

        // No view content is built; modelChanged only fetches the model and asserts that it
        // exists.
        TableToImageNodeModel nodeModel = 
            (TableToImageNodeModel)getNodeModel();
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
