package org.knime.neuro.preprocessing.imagearithmetic;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButtonGroup;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelDoubleBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * <code>NodeDialog</code> for the "ImageArithmetic" node.
 * 
 * This node takes two movies and an arithmetic operation selected by the user
 * and outputs a movie. The input movies should have either the same length or 
 * the length of the first should be a multiple of the length of the second.
 *
 */
public class ImageArithmeticNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New pane for configuring the node dialog.
     */
    protected ImageArithmeticNodeDialog() {
        super();
        
        // These strings are both labels and stored values. They must match exactly the names
        // compared in ImageArithmetic and ImageArithmeticNodeModel.
        addDialogComponent(new DialogComponentButtonGroup(
                new SettingsModelString(ImageArithmeticNodeModel.CFGKEY_OPERATION,
                		ImageArithmeticNodeModel.DEFAULT_OPERATION),
                "Operation:", false,
                new String[] {"subtraction","addition", "division", "multiplication"},
                new String[] {"subtraction","addition", "division", "multiplication"}));
        
        closeCurrentGroup();
                
        // Key and default come from the node model, so dialog and model share one setting.
        // Double.MIN_VALUE is the smallest positive double, so zero and negative constants are
        // rejected.
        addDialogComponent(new DialogComponentNumber(
                new SettingsModelDoubleBounded(ImageArithmeticNodeModel.CFGKEY_CONSTANT1,
                		ImageArithmeticNodeModel.DEFAULT_CONSTANT1, Double.MIN_VALUE, Double.MAX_VALUE),
                "multiply Movie1 with constant: ", 
                	1, 5));
        
        addDialogComponent(new DialogComponentNumber(
                new SettingsModelDoubleBounded(ImageArithmeticNodeModel.CFGKEY_CONSTANT2,
                		ImageArithmeticNodeModel.DEFAULT_CONSTANT2, Double.MIN_VALUE, Double.MAX_VALUE),
                "multiply Movie2 with constant: ", 
                	1, 5));
     
    }
}
