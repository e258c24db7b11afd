package org.knime.neuro.movie.splitmovie;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "SplitMovie" node.
 * 
 *
 */
public class SplitMovieNodeView extends NodeView<SplitMovieNodeModel> {

    /**
     * Creates a new view.
     * 
     * @param nodeModel The model (class: {@link SplitMovieNodeModel})
     */
    protected SplitMovieNodeView(final SplitMovieNodeModel nodeModel) {
        super(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void modelChanged() {

        SplitMovieNodeModel nodeModel =
                (SplitMovieNodeModel)getNodeModel();
        // Nothing is displayed; the view only checks that a model is attached.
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
