/*
 * Builds the settings dialog with an integer k field and a refine checkbox. Their settings models
 * use the node model's keys and defaults, so the values saved here are the ones the model loads.
 */
package org.knime.neuro.dimreduction.convexcone;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;

public class ConvexConeNodeDialog extends DefaultNodeSettingsPane {

    protected ConvexConeNodeDialog() {
        // Step 1 and width 5 only shape the spinner. The bound of 1 to Integer.MAX_VALUE matches
        // the model's own k setting.
        addDialogComponent(new DialogComponentNumber(new SettingsModelIntegerBounded(
                ConvexConeNodeModel.CFGKEY_K, ConvexConeNodeModel.DEFAULT_K, 1, Integer.MAX_VALUE),
                "c (number of time series / glomeruli):", 1, 5));
		
		addDialogComponent(new DialogComponentBoolean(new SettingsModelBoolean(
				ConvexConeNodeModel.CFGKEY_REFINE, ConvexConeNodeModel.DEFAULT_REFINE),
				"postprocessing (remove N) "));
		
    }
}
