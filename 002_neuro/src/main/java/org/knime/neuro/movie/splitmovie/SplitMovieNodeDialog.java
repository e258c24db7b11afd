package org.knime.neuro.movie.splitmovie;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;

/**
 * <code>NodeDialog</code> for the "SplitMovie" node.
 * 
 *
 * This node dialog derives from {@link DefaultNodeSettingsPane} which allows
 * creation of a simple dialog with standard components. If you need a more 
 * complex dialog please derive directly from 
 * {@link org.knime.core.node.NodeDialogPane}.
 */
public class SplitMovieNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New pane for configuring the node dialog.
     */
    protected SplitMovieNodeDialog() {

    }
}
