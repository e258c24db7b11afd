/*
 * Wires the MergeMovies node together: it builds the node model and a default settings dialog, and
 * declares one view.
 */
package org.knime.neuro.movie.mergemovies;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MergeMovies" Node.
 * Merges multiple movies to to one artificially spatial ordered frames
 *
 */
public class MergeMoviesNodeFactory 
        extends NodeFactory<MergeMoviesNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public MergeMoviesNodeModel createNodeModel() {
        return new MergeMoviesNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Exactly one view is offered for this node.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<MergeMoviesNodeModel> createNodeView(final int viewIndex,
            final MergeMoviesNodeModel nodeModel) {
        // The view index is ignored; each call returns a new view on the given model.
        return new MergeMoviesNodeView(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // A dialog is reported even though its pane adds no settings components.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new MergeMoviesNodeDialog();
    }

}
