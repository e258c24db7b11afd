/*
 * Offers one integer setting, the resize factor, stored under the key "resize". It is bounded to 1
 * through 20 and starts at the model's DEFAULT_RESIZE.
 */
package org.knime.neuro.vis.renamecomponents;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;

public class RenameComponentsNodeDialog extends DefaultNodeSettingsPane {

	/**
	 * New pane for configuring the node.
	 */
	protected RenameComponentsNodeDialog() {
		super();

		// The spinner steps by 1 and is five characters wide.
		addDialogComponent(new DialogComponentNumber(
		    new SettingsModelIntegerBounded(
		    		"resize",
		                    RenameComponentsNodeModel.DEFAULT_RESIZE,
		                    1,
		                    20),
		        "resize factor:", /*step*/ 1, /*componentwidth*/ 5));

	}
}
