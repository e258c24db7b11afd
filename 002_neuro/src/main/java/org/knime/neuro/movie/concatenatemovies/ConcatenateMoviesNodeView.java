package org.knime.neuro.movie.concatenatemovies;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "ConcatenateMovies" Node.
 */
public class ConcatenateMoviesNodeView extends NodeView<ConcatenateMoviesNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link ConcatenateMoviesNodeModel})
     */
    protected ConcatenateMoviesNodeView(final ConcatenateMoviesNodeModel nodeModel) {
        super(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

    	// The view draws nothing; the model reference is only fetched and checked.
    	ConcatenateMoviesNodeModel nodeModel = 
            (ConcatenateMoviesNodeModel)getNodeModel();
        // This check fires only when Java assertions are enabled.
        assert nodeModel != null;
        
        // be aware of a possibly not executed nodeModel! The data you retrieve
        // from your nodemodel could be null, empty, or invalid in any kind.
        
        
        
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
