package org.knime.neuro.movie.vwstotxt;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * Node Factory for the VwsToTxt node.
 * 
 */
public class VwsToTxtNodeFactory 
        extends NodeFactory<VwsToTxtNodeModel> {
  
  /**
   * returns the NodeModel for this Node
   */
	@Override
    public VwsToTxtNodeModel createNodeModel() {
        // A new model is created for every node instance.
        return new VwsToTxtNodeModel();
    }

	/**
	 * return 1, as it initializes only one View
	 */
    @Override
    public int getNrNodeViews() {
        return 1;
    }

    @Override
    public NodeView<VwsToTxtNodeModel> createNodeView(final int viewIndex,
            final VwsToTxtNodeModel nodeModel) {
        // There is only one view, so viewIndex is not checked.
        return new VwsToTxtNodeView(nodeModel);
    }

    /**
     * returns true, because it has a dialog component to choose the protocol file 
     */
    @Override
    public boolean hasDialog() {
        // True so the framework calls createNodeDialogPane.
        return true;
    }

    /**
     * returns the NodeDialog for this Node
     * 
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new VwsToTxtNodeDialog();
    }

}
