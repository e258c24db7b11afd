/*
 * Node model that takes two input tables and produces no output table. configure must run first,
 * because it resolves the image column index that execute then uses. execute collects every image
 * from the first table with its row key as stimulus name and turns each row of the second table
 * into an RGB color. It stores these, along with the dialog values, in a fresh ShowSettings, and
 * the view later pulls the images and settings through the two getters.
 */
package org.knime.neuro.vis.showroom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.IntCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContent;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortType;
import org.knime.knip.base.data.img.ImgPlusValue;
import org.knime.knip.base.node.NodeTools;

/**
 * Reads a table of images and a table of RGB colors and keeps them for the view.
 */
public class ShowRoomNodeModel<T extends RealType<T>> extends NodeModel {

	// ------------Dialog elements-----------------------

	private static final NodeLogger logger = NodeLogger.getLogger(ShowRoomNodeModel.class);

	/**
	 * Keys and defaults shared with ShowRoomNodeDialog; renaming a key here without the dialog
	 * stops saved values from being read back.
	 */
	static final String CFGKEY_RESIZE = "RESIZE";
	static final int DEFAULT_RESIZE = 3;

	static final String CFGKEY_NUMBERS = "NUMBERS";
	static final boolean DEFAULT_NUMBERS = false;

	private final SettingsModelIntegerBounded resizeFactor = new SettingsModelIntegerBounded(CFGKEY_RESIZE, DEFAULT_RESIZE,
			1, Integer.MAX_VALUE);
	private final SettingsModelBoolean numbers = new SettingsModelBoolean(CFGKEY_NUMBERS, DEFAULT_NUMBERS);

	// ----------Constants-----------------

	public static final String CFG_COLUMN = "column";

	/**
	 * Image column name; the empty default never matches a column, so configure falls back to
	 * auto-selection.
	 */
	private SettingsModelString m_column = new SettingsModelString(CFG_COLUMN, "");

	// ---------vars--------------
	private int m_colIndex;

	// ---------data variables------------

	private List<ImgPlus<T>> images;

	private ShowSettings settings;

	// --------------------------------

	private ModelContent m_config = null;

	// --------------------------------

	/** Optional Port Type. */
	public static final PortType OPTIONAL_PORT_TYPE = new PortType(BufferedDataTable.class, true);

	/**
	 * Builds nrDataPorts port types, all plain tables, then marks the given 1-based ids as
	 * optional and skips ids above nrDataPorts. For example, createOPOs(2, 2) gives a required
	 * first port and an optional second.
	 */
	private static PortType[] createOPOs(final int nrDataPorts, final int... optionalPortsIds) {
		PortType[] portTypes = new PortType[nrDataPorts];
		Arrays.fill(portTypes, BufferedDataTable.TYPE);

		if (optionalPortsIds.length > 0) {
			for (int portId : optionalPortsIds) {
				if (portId - 1 < nrDataPorts) {
					portTypes[portId - 1] = OPTIONAL_PORT_TYPE;
				}
			}
			return portTypes;
		} else {
			return portTypes;
		}
	}

	protected ShowRoomNodeModel() {

		// Two input tables (images, then colors) and zero outputs, hence the empty result array
		// from execute.
		super(2, 0);

	}

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {

		logger.info("starting executing ShowRoom");

		// A new settings object each run, so the view never sees values left over from an earlier
		// run.
		settings = new ShowSettings();

		settings.setResizeFactor(resizeFactor.getIntValue());

		settings.glumNumbersVisible(numbers.getBooleanValue());

		this.images = new LinkedList<>();

		List<String> labelNames = new LinkedList<>();

		DataRow row = null;

		Iterator<DataRow> iter = inData[0].iterator();

		while (iter.hasNext()) {

			row = iter.next();

			// The cast relies on the column chosen in configure holding ImgPlusValue cells.
			final ImgPlus<T> nextImg = ((ImgPlusValue) row.getCell(m_colIndex)).getImgPlus();

			// Names are added in the same order as images, so index i of the name list labels
			// image i.
			labelNames.add(row.getKey().getString());

			images.add(nextImg);

		}

		settings.setStimulusNames(labelNames);

		List<Color> colortable = new LinkedList<>();

		Iterator<DataRow> colorIter = inData[1].iterator();

		// cell_0 = red, cell_1 = green, cell_2 = blue;

		while (colorIter.hasNext()) {

			row = colorIter.next();

			// Each of the first three cells must be an IntCell, and Color's constructor throws
			// IllegalArgumentException when a component lies outside 0 to 255.
			colortable.add(new Color(((IntCell) row.getCell(0)).getIntValue(), ((IntCell) row.getCell(1)).getIntValue(),
					((IntCell) row.getCell(2)).getIntValue()));

		}

		int length = inData.length;

		settings.setColorTable(colortable);

		return new BufferedDataTable[] {};
	}

	@Override
	protected void reset() {
		// NOOP
	}

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

		// findColumnIndex returns -1 when the name is absent from the first table's spec.
		m_colIndex = inSpecs[0].findColumnIndex(m_column.getStringValue());

		if (m_colIndex == -1) {
			// A negative result means no image column was found; otherwise the warning below
			// reports the name now held in m_column.
			m_colIndex = NodeTools.silentOptionalAutoColumnSelection(inSpecs[0], m_column, ImgPlusValue.class);

			// Auto guessing
			if (m_colIndex < 0) {
				throw new InvalidSettingsException("No column selected!");
			} else {
				setWarningMessage("Auto-configure Image Column: " + m_column.getStringValue());
			}
		}

		return new DataTableSpec[] {};
	}

	/**
	 * Null until execute has run; reset does nothing, so the last results stay in place.
	 */
	public ShowSettings getSettings() {
		return settings;
	}

	public List<ImgPlus<T>> getImages() {
		return images;
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// Writes under the same keys the dialog writes, which validateSettings and
		// loadValidatedSettingsFrom read back.
		this.resizeFactor.saveSettingsTo(settings);
		this.numbers.saveSettingsTo(settings);
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

		this.resizeFactor.loadSettingsFrom(settings);
		this.numbers.loadSettingsFrom(settings);

	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

		this.resizeFactor.validateSettings(settings);
		this.numbers.validateSettings(settings);

	}

	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
	}

	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
	}

}
