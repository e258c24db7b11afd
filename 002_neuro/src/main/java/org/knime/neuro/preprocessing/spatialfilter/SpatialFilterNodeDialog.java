/*
 * Builds the settings pane in three groups: the image column, the dimension to work on, and the
 * filter type with its kernel size. Each component stores its value in a settings model under a
 * fixed key.
 */
package org.knime.neuro.preprocessing.spatialfilter;

import java.util.ArrayList;
import java.util.List;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusValue;
import org.knime.knip.base.node.dialog.DialogComponentDimSelection;
import org.knime.knip.base.node.nodesettings.SettingsModelDimSelection;

/**
 * Node dialog of the spatial filter node.
 */

public class SpatialFilterNodeDialog< T extends RealType< T>>
	extends DefaultNodeSettingsPane {

	/**
	 * New pane for configuring the node.
	 */
	protected SpatialFilterNodeDialog() {
		super();

		this.createNewGroup("Choose image column to filter");
		// Offers only columns compatible with ImgPlusValue, with an empty default selection.
		this.addDialogComponent(new DialogComponentColumnNameSelection(
				new SettingsModelString("column", ""), "", 0,
				ImgPlusValue.class));
		this.closeCurrentGroup();

		this.createNewGroup("work on dimension: ");
		// Defaults to "Z" and allows exactly one dimension, since the minimum and maximum are both
		// 1.
		addDialogComponent(new DialogComponentDimSelection(
				new SettingsModelDimSelection("spaFilterDimension", "Z"),
				"spatial", 1, 1));
		this.closeCurrentGroup();

		this.createNewGroup("Select Filter");

		// Defaults to AVERAGE, with choices taken from getStringList.
		addDialogComponent(
				new DialogComponentStringSelection(new SettingsModelString("FilterAlg", SpatialFilterNodeModel.FilterAlgo.AVERAGE.toString()), "Filter type", this.getStringList()));
		// Bounded from DEFAULT_SIZE up to Integer.MAX_VALUE, with a spinner step of 2 and a field
		// width of 8.
		addDialogComponent(new DialogComponentNumber(
				new SettingsModelIntegerBounded("FilterSize", SpatialFilterNodeModel.DEFAULT_SIZE, SpatialFilterNodeModel.DEFAULT_SIZE, Integer.MAX_VALUE), "Kernel size (only odd numbers allowed):", 2, 8));
		this.closeCurrentGroup();
	}

	/**
	 * Filter algorithm names.
	 * @return The filter algorithms as string
	 */
	private List<String> getStringList() {
		final List<String> values = new ArrayList<String>();

		  // One entry per FilterAlgo constant in declaration order, using its toString.
		  for (final SpatialFilterNodeModel.FilterAlgo tmp : SpatialFilterNodeModel.FilterAlgo
				.values()) {
			values.add(tmp.toString());
		}
		return values;
	}
}
