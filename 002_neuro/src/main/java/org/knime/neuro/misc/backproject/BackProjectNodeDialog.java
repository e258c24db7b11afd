package org.knime.neuro.misc.backproject;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;

/**
 * <code>NodeDialog</code> for the "BackProject" Node.
 * 
 *
 * This node dialog derives from {@link DefaultNodeSettingsPane} which allows
 * creation of a simple dialog with standard components. If you need a more 
 * complex dialog please derive directly from 
 * {@link org.knime.core.node.NodeDialogPane}.
 */
public class BackProjectNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New dialog pane for configuring the node. The dialog created here
     * will show up when double clicking on the node in the flow view.
     * Double clicking on the node view will open the {@link BackProjectNodeView},
     * if implemented.
     */
    protected BackProjectNodeDialog() {
        // No settings components are added, so the dialog is empty.
        super();
    }
}
