package org.knime.neuro.movie.vwstotxt;

import javax.swing.JFileChooser;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentFileChooser;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/** Node Dialog for the VwsToTxt node.
 * Used to ask for the protocol data file (.vws/.log)
 *  
 * 
 */
public class VwsToTxtNodeDialog extends DefaultNodeSettingsPane {
	
	/**
	 * adds a file chooser component as dialog component to the dialog
	 */
	protected VwsToTxtNodeDialog() {
		// The setting key "INPUTFILE" must match the key used to load the file path. The class
		// name serves as the history ID for previously chosen files.
		addDialogComponent(new DialogComponentFileChooser(
				new SettingsModelString("INPUTFILE", ".vws file"),
				VwsToTxtNodeDialog.class.getName(),
				JFileChooser.OPEN_DIALOG,
				false,
				new String[] {""}));
	}
}
