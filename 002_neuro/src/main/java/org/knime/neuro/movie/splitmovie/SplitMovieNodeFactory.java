/*
 * Wires the SplitMovie node into KNIME by creating its model, one view and its dialog, each as a
 * new instance per call.
 */
package org.knime.neuro.movie.splitmovie;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "SplitMovie" node.
 * 
 *
 */
public class SplitMovieNodeFactory extends NodeFactory<SplitMovieNodeModel> {

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public SplitMovieNodeModel createNodeModel() {
        return new SplitMovieNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // There is one view, so createNodeView ignores viewIndex and always builds the same view
        // type.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<SplitMovieNodeModel> createNodeView(final int viewIndex,
            final SplitMovieNodeModel nodeModel) {
        return new SplitMovieNodeView(nodeModel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // The dialog is an empty settings pane, matching a model that stores no settings.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new SplitMovieNodeDialog();
    }

}
