package org.knime.neuro.movie.imageextractor;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 *
 * This class is part of the image-extractor node and must have the same name of
 * the node model with the suffix <i>NodeDialog</i>. It defines the layout of
 * the following node's dialog.
 *
 */
public class ImageExtractorNodeDialog extends DefaultNodeSettingsPane {

	/**
	 * Creates a new dialog.
	 */
	@SuppressWarnings("unchecked")
	protected ImageExtractorNodeDialog() {
		createNewGroup("Choose image column");
		// The key must match ImageExtractorNodeModel.CFG_COLUMN so the model reads the column
		// picked here; only columns holding ImgPlusValue are offered.
		addDialogComponent(new DialogComponentColumnNameSelection(new SettingsModelString(ImageExtractorNodeModel.CFG_COLUMN, ""), "", 0, ImgPlusValue.class));
		closeCurrentGroup();
	}

}
