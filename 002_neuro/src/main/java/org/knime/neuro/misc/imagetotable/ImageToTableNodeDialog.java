package org.knime.neuro.misc.imagetotable;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;

/**
 * <code>NodeDialog</code> for the "ImageToTable" node.
 * 
 *
 */
public class ImageToTableNodeDialog extends DefaultNodeSettingsPane {

	/**
	 * New pane for configuring the ImageToTable node.
	 */
	protected ImageToTableNodeDialog() {
		super();

	}
}
