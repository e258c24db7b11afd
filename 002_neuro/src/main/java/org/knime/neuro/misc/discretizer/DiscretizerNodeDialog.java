/*
 * Builds the Discretizer node's settings dialog as four titled groups: image column, stack
 * dimension, scope, and bins with a contrast option. Each component wraps a new settings model
 * keyed by the DiscretizerNodeModel constants that the model saves and loads, so keys and defaults
 * must stay in step between the two classes. Each group is closed before the next one opens.
 */
package org.knime.neuro.misc.discretizer;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusValue;
import org.knime.knip.base.node.dialog.DialogComponentDimSelection;
import org.knime.knip.base.node.nodesettings.SettingsModelDimSelection;

/**
 * <code>NodeDialog</code> for the "Discretizer" node.
 */
public class DiscretizerNodeDialog extends DefaultNodeSettingsPane {

	/**
	 * New dialog pane for configuring the node. The dialog created here will
	 * show up when double clicking on a node in KNIME Analytics Platform.
	 */
	protected DiscretizerNodeDialog() {
		super();

		createNewGroup("Choose image column to discretize");
		// Spec index 0 reads columns from the node's only input table, and only columns holding
		// ImgPlusValue cells are offered.
		this.addDialogComponent(new DialogComponentColumnNameSelection(
				new SettingsModelString(DiscretizerNodeModel.CFG_COLUMN, ""), "", 0, ImgPlusValue.class));
		closeCurrentGroup();
		
		createNewGroup("Stack dimension:");
		// The model throws at execute if the chosen axis resolves to index 0 or 1, so the picked
		// stack axis must be neither x nor y.
		this.addDialogComponent(new DialogComponentDimSelection(
				new SettingsModelDimSelection(
			             DiscretizerNodeModel.CFGKEY_DIM, DiscretizerNodeModel.DEFAULT_DIM), 
			             "plane dim (NOT x or y)", 1, 1));
		
		closeCurrentGroup();
		
		this.createNewGroup("Scope");
		
		// The choices are the lowercase enum names. Execute uppercases the chosen string and
		// passes it to DiscretizeType.valueOf.
		this.addDialogComponent(new DialogComponentStringSelection(new SettingsModelString(DiscretizerNodeModel.CFG_TYPE,
				DiscretizerNodeModel.DEFAULT_TYPE), "select scope:",
				DiscretizerNodeModel.DiscretizeType.getDescretizeTypeList()));
		this.closeCurrentGroup();
		
		this.createNewGroup("Bins");


		// The spinner steps by 1 and is 5 columns wide.
		this.addDialogComponent(new DialogComponentNumber(new SettingsModelIntegerBounded(DiscretizerNodeModel.CFGKEY_NUMBER_BINS, DiscretizerNodeModel.DEFAULT_NUMBER_BINS, 0,
				Integer.MAX_VALUE),
				"Number of bins:", 1, 5));
		
		// When ticked, each bin index is stretched across the full int range instead of being
		// stored as the raw bin index.
		this.addDialogComponent(new DialogComponentBoolean(new SettingsModelBoolean(DiscretizerNodeModel.CFGKEY_NORM, DiscretizerNodeModel.DEFAULT_NORM),
				"Enhance Contrast "));
		this.closeCurrentGroup();

	}
}
