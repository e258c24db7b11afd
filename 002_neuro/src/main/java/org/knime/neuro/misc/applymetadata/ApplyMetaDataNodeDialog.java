package org.knime.neuro.misc.applymetadata;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;

/**
 * The dialog for ApplyMetaData node.
 */
public class ApplyMetaDataNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New pane for configuring the ApplyMetaData node.
     */
    protected ApplyMetaDataNodeDialog() {
        // No components are added, so the dialog shows no options.
        super();

    }
}
