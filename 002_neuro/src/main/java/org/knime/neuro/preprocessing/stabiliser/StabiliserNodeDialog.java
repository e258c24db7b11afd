package org.knime.neuro.preprocessing.stabiliser;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButtonGroup;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * <code>NodeDialog</code> for the "Stabiliser" Node.
 * removes lateral movements in imaging data
 *
 */
public class StabiliserNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New dialog pane for configuring the node. The dialog created here
     * will show up when double clicking on the node in the flow. 
     */
    protected StabiliserNodeDialog() {
        super();
        
        createNewGroup("Correct for shifts");
        final String[] btlabels = new String[]{"between images", "between submovies/rows"};
        // Action commands are stored as the setting's value; the model chooses image-wise
        // alignment only for "true". Labels pair with commands by position.
        final String[] actioncmd = new String[]{"true", "false"};
        DialogComponentButtonGroup dcbg1 = new DialogComponentButtonGroup(
        		new SettingsModelString(StabiliserNodeModel.CFGKEY_IMAGEWISE, StabiliserNodeModel.DEFAULT_IMAGEWISE),
        		"shift types:", true, btlabels, actioncmd);
        addDialogComponent(dcbg1);
        // These bounds must match the model's settings model, or values saved through the dialog
        // fail validation.
        addDialogComponent(new DialogComponentNumber(new SettingsModelIntegerBounded(StabiliserNodeModel.CFGKEY_MAXSHIFT,
                        StabiliserNodeModel.DEFAULT_MAXSHIFT, 1, Integer.MAX_VALUE), 
        		"maximum shift (from one image/block to the next): ", /*step*/ 1, /*componentwidth*/ 5));
        closeCurrentGroup();
    }
}
