package org.knime.neuro.preprocessing.tabletoimage;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;

/**
 * <code>NodeDialog</code> for the "TableToImage" Node.
 * 
 *
 * This node dialog derives from {@link DefaultNodeSettingsPane} which allows
 * creation of a simple dialog with standard components. If you need a more 
 * complex dialog please derive directly from 
 * {@link org.knime.core.node.NodeDialogPane}.
 */
public class TableToImageNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New pane for configuring the node.
     */
    protected TableToImageNodeDialog() {
        // No components are added, so the dialog is empty and offers no settings to edit.
        super();
        
    }
}
