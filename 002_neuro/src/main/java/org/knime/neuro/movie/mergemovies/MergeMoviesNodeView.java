package org.knime.neuro.movie.mergemovies;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "MergeMovies" Node.
 * Merges multiple movies to to one artificially spatial ordered frames
 *
 */
public class MergeMoviesNodeView extends NodeView<MergeMoviesNodeModel> {

    /**
     * Creates a new view. 
     * 
     * @param nodeModel The model (class: {@link MergeMoviesNodeModel})
     */
    protected MergeMoviesNodeView(final MergeMoviesNodeModel nodeModel) {
        super(nodeModel);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {
        // Only checks that a model is present; nothing is drawn and onOpen and onClose do nothing.
        MergeMoviesNodeModel nodeModel = 
            (MergeMoviesNodeModel)getNodeModel();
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
