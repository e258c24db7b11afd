/*
 * Registers the ConcatenateMovies node with KNIME by creating its model, one view and a dialog
 * pane. The framework creates the model first and hands it to createNodeView, so each view is
 * bound to the model instance it receives.
 */
package org.knime.neuro.movie.concatenatemovies;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ConcatenateMovies" Node.
 */
public class ConcatenateMoviesNodeFactory 
        extends NodeFactory<ConcatenateMoviesNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ConcatenateMoviesNodeModel createNodeModel() {
        return new ConcatenateMoviesNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Only one view exists, so createNodeView ignores viewIndex.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ConcatenateMoviesNodeModel> createNodeView(final int viewIndex,
            final ConcatenateMoviesNodeModel nodeModel) {
        return new ConcatenateMoviesNodeView(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // A dialog is shown, though the pane from createNodeDialogPane adds no settings.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new ConcatenateMoviesNodeDialog();
    }

}
