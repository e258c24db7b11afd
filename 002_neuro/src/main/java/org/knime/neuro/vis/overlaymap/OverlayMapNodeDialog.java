package org.knime.neuro.vis.overlaymap;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButtonGroup;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * <code>NodeDialog</code> for the "OverlayMap" Node.
 * Template Node.
 *
 * This node dialog derives from {@link DefaultNodeSettingsPane} which allows
 * creation of a simple dialog with standard components. If you need a more 
 * complex dialog please derive directly from 
 * {@link org.knime.core.node.NodeDialogPane}.
 */
public class OverlayMapNodeDialog extends DefaultNodeSettingsPane{

    /**
     * New pane for configuring the node.
     */
    protected OverlayMapNodeDialog() {
        super();
        
        createNewGroup("Visualisation type: ");        
        String[] btlabels = new String[] {"glomerulus outlines","black background"};
        // These action commands are the stored values. OverlayMap compares the setting with
        // "true", so the first button turns outlines on and the second turns them off.
        String[] actioncmd = new String[] {"true", "false"};
        
        // The key and default come from the node model, so the dialog writes the same setting that
        // the model loads.
        DialogComponentButtonGroup dcbg1 = new DialogComponentButtonGroup(new SettingsModelString(OverlayMapNodeModel.CFGKEY_OUTLINES, OverlayMapNodeModel.DEFAULT_OUTLINES),
        		"", true, btlabels, actioncmd);
        addDialogComponent(dcbg1);
        closeCurrentGroup();
        
        
        
    }
}
