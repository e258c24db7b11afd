package org.knime.neuro.movie.mergemovies;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;

/**
 * <code>NodeDialog</code> for the "MergeMovies" Node. Merges multiple movies to to one artificially spatial ordered frames.
 *
 */
public class MergeMoviesNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New pane for configuring MergeMovies node dialog.
     */
    protected MergeMoviesNodeDialog() {
        // No settings components are added, so the dialog stays empty.
        super();

    }

}
