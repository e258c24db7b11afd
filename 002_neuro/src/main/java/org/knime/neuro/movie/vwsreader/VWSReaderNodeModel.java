/*
 * Loads the image files referenced by a ".vws" or ".log" file into one output table, and can
 * replace that table with ratio images. execute reads the settings and picks the image size. When
 * both preset dimensions are zero, it takes the size from the file itself. It then collects the
 * matching image paths and reads them through ReadFileImgTable. With ratios off, each image row
 * becomes a three-column row: the image, a "folder\name" label and a time string looked up by file
 * name. With ratios on, CalcRatio turns the loaded table into its result, which becomes the output
 * only if it has rows. The five settings models are shared by the save, validate and load methods
 * under their config keys.
 */
package org.knime.neuro.movie.vwsreader;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.imglib2.img.array.ArrayImgFactory;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.knip.base.node.nodesettings.SettingsModelSubsetSelection;
import org.knime.knip.io.nodes.imgreader.ReadFileImgTable;

/**
 * Node model with no input ports and one output table; all behaviour is driven by the settings
 * models declared below.
 */
public class VWSReaderNodeModel extends NodeModel {

	static final String CFGKEY_DIMENSION = "DIMENSION";

	static final String[] DEFAULT_DIMENSION = { "" };

	static final String CFGKEY_PRESET_WIDTH = "PRESET_WIDTH";

	/**
	 * Zero in both width and height means no size was preset, and execute then reads the size from
	 * the input file.
	 */
	static final int DEFAULT_PRESET_WIDTH = 0;

	static final String CFGKEY_PRESET_HEIGHT = "PRESET_HEIGHT";

	static final int DEFAULT_PRESET_HEIGHT = 0;

	static final String CFGKEY_RATIOS = "RATIOS";

	/**
	 * Ratio computation is on by default, so the three-column output branch runs only when the
	 * user turns it off.
	 */
	static final boolean DEFAULT_RATIOS = true;

	static final String CFGKEY_INPUTFILE = "INPUTFILE";

	static final String PREFERRED_FILE_EXTENSION = "";

	/**
	 * The default is null, so execute builds its File objects from whatever path the dialog
	 * stored.
	 */
	private final SettingsModelString input_file = new SettingsModelString(
			CFGKEY_INPUTFILE, null);

	private final SettingsModelStringArray dimension = new SettingsModelStringArray(
			CFGKEY_DIMENSION, DEFAULT_DIMENSION);

	/**
	 * The lower bound of zero lets validation reject negative sizes, while zero keeps its meaning
	 * of "take the size from the file".
	 */
	private final SettingsModelIntegerBounded preset_width = new SettingsModelIntegerBounded(
			CFGKEY_PRESET_WIDTH, DEFAULT_PRESET_WIDTH, 0, Integer.MAX_VALUE);

	private final SettingsModelIntegerBounded preset_height = new SettingsModelIntegerBounded(
			CFGKEY_PRESET_HEIGHT, DEFAULT_PRESET_HEIGHT, 0, Integer.MAX_VALUE);

	private final SettingsModelBoolean compute_ratios = new SettingsModelBoolean(
			CFGKEY_RATIOS, DEFAULT_RATIOS);

	private static final NodeLogger logger = NodeLogger
			.getLogger(VWSReaderNodeModel.class);

	/**
	 * Constructor for the node model.
	 */
	protected VWSReaderNodeModel() {

		// No input ports, so execute ignores inData; a single output port receives the image
		// table.
		super(0, 1);
	}

	/**
	 * import the movie
	 */
	@Override
	protected BufferedDataTable[] execute(BufferedDataTable[] inData,
			ExecutionContext exec) throws Exception {
		// read the settings
		String filename = input_file.getStringValue();
		// The preset size is used as is unless both values are zero; one zero and one nonzero
		// value are passed on unchanged.
		int width = preset_width.getIntValue();
		int height = preset_height.getIntValue();

		// search for all xml files correspondig to given size
		VWS_LOG_Reader initialReader = new VWS_LOG_Reader(new File(filename));

		// check if sizes are specified, otherwise set them to first time
		// occurrence with measurements
		if (width == 0 && height == 0) {
			// Only row 0 is used, holding width then height: if dim[0] is {512, 256}, the search
			// looks for 512 x 256 images.
			int[][] dim = VWS_LOG_Reader
					.getAmountOfSizeAndMeasurements(new File(filename));
			width = dim[0][0];
			height = dim[0][1];

		}

		// The order of imgRefs also fixes the row order, since row_counter later indexes this
		// array for each table row.
		String[] imgRefs = initialReader.searchFiles(width, height);
		logger.info("Searched all files that matches the specified size");
		// import corresponding files

		SettingsModelSubsetSelection m_planeSelect = new SettingsModelSubsetSelection(
				"VWSReader");
		// A fresh subset selection under key "VWSReader" is passed with its default values, so no
		// plane restriction is configured from the dialog.
		Iterable<String> dialogImgIt = new NamesIterable(imgRefs);
		ReadFileImgTable dt = new ReadFileImgTable(exec, dialogImgIt,
				imgRefs.length, m_planeSelect, false, true, false, true, -1,
				new ArrayImgFactory());

		logger.info("read all files into DB");

		// Filled by exactly one of the two branches below, so it is never null when the ratio step
		// or the return reads it.
		BufferedDataTable[] data = null;
		// if ratios weren't computed, we add also the the other columns
		if (!compute_ratios.getBooleanValue()) {
			// setup the specs for the data table
			DataColumnSpec[] allColSpecs = new DataColumnSpec[3];
			// the movie column

			allColSpecs[0] = new DataColumnSpecCreator(filename,
					ImgPlusCell.TYPE).createSpec();
			// the VWS_PST column
			allColSpecs[1] = new DataColumnSpecCreator("VWS_PST",
					StringCell.TYPE).createSpec();
			// the VWS_StartTime column
			allColSpecs[2] = new DataColumnSpecCreator("VWS_StartTime",
					StringCell.TYPE).createSpec();
			// the data table spec
			DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
			// construct the data container with the table spec
			BufferedDataContainer container = exec
					.createDataContainer(outputSpec);
			// empty table, only needed to read the time strings
			BufferedDataContainer dummy = exec.createDataContainer(outputSpec);

			// The empty table is closed first so getTable can hand CalcRatio a finished table;
			// this branch only uses the time strings that readVws or readLog collect.
			dummy.close();
			CalcRatio ratio = new CalcRatio(new File(filename), imgRefs,
					dummy.getTable(), exec);

			// The extension chooses the parser; a file with any other extension collects no time
			// strings, and every row then gets "NA".
			if (filename.endsWith(".vws")) {
				ratio.readVws(new File(filename));
			}
			if (filename.endsWith(".log")) {
				ratio.readLog(new File(filename));
			}
			// the data row iterator
			// row counter, also used as index into imgRefs
			RowIterator iterator = dt.iterator();
			// The loop relies on dt yielding rows in the same order and number as imgRefs,
			// otherwise the labels would mismatch or the index would run past the array.
			int row_counter = 0;

			// add each image to the output table
			while (iterator.hasNext()) {
				// create new row key using row_counter
				RowKey key = new RowKey("Row" + row_counter);

				DataCell[] cells = new DataCell[3];

				DataRow row = iterator.next();

				// copy first cell
				cells[0] = row.getCell(0);

				// fill in file location as string
				File temp = new File(imgRefs[row_counter]);

				// cut of file extension
				String name = temp.getName();
				// Removes only the last extension, so "a.b.tif" becomes "a.b"; each image name is
				// expected to contain a dot.
				name = name.substring(0, name.lastIndexOf("."));
				// set path
				String path = temp.getParent();

				// create path and add filename
				path = path.substring(path.lastIndexOf(File.separator) + 1,
						path.length());
				// Keeps only the parent folder's name, so "/data/run1/img01.tif" becomes
				// "run1\img01"; the backslash is used on every platform.
				cells[1] = new StringCell(path + "\\" + name);

				// look at map for timestring
				String tempora = "NA";

				// take only filename
				String f = (new File(imgRefs[row_counter])).getName();

				// if contained, set value in cell

				if (ratio.getTimestrings().containsKey(f)) {

					// The key is the bare file name with its extension, such as "img01.tif",
					// matching the name f was built from.
					tempora = ratio.getTimestrings().get(f);

				}
				cells[2] = new StringCell(tempora);

				DataRow outputtable_row = new DefaultRow(key, cells);
				// Adds row to the table

				container.addRowToTable(outputtable_row);
				// Advancing after the row is added keeps the row key and the imgRefs index in
				// step.
				row_counter++;
			}

			container.close();
			data = new BufferedDataTable[] { container.getTable() };

		} else {

			// With ratios on, the reader's table is stored as it is; its columns are whatever
			// ReadFileImgTable produces.
			data = new BufferedDataTable[] { exec
					.createBufferedDataTable(dt, exec) };
		}

		// Checked after the table has been materialized, since read errors are only known once the
		// images have been read.
		if (dt.hasAnErrorOccured()) {
			this.setWarningMessage("Some errors occured opening images or image planes!");
		}
		// calculation of the ratios
		if (compute_ratios.getBooleanValue()) {
			// data[0] here is the raw image table from the branch above, and it is the input to
			// the ratio calculation.
			CalcRatio ratio = new CalcRatio(new File(filename), imgRefs,
					data[0], exec);

			// check if cancelled
			exec.checkCanceled();
			// notify of progress
			exec.setProgress("computing ratios");

			BufferedDataTable[] tmp = { ratio.calculateImageRatio() };

			// An empty ratio table leaves data as the raw images, so the node still outputs
			// something and warns instead of failing.
			if (tmp[0].getRowCount() > 0) {
				data = tmp;
			} else {
				logger.info("Couldn't apply ratio caluclation to any image, returned all images withouth ratio calculation");
				this.setWarningMessage("Couldn't apply ratio caluclation to any image, returned all images withouth ratio calculation");
			}

			List<String> missingRatios = ratio.getRatioMissingFiles();
			for (String file : missingRatios) {
				this.setWarningMessage("Missing correspondig file: " + file);
			}
			List<String> doubleFilenames = ratio.getDoubleFileNames();
			for (String file : doubleFilenames) {
				this.setWarningMessage("The following filename(s) appeared more than once in the '.vws' file. : "
						+ file);
			}

			return data;
		} else {
			return data;
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// A one-element array holding null leaves the output spec unknown until execute runs.
		return new DataTableSpec[1];

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Each model writes under its own key, so the order of these calls does not affect
		// loading.
		this.input_file.saveSettingsTo(settings);
		this.preset_width.saveSettingsTo(settings);
		this.preset_height.saveSettingsTo(settings);
		this.compute_ratios.saveSettingsTo(settings);
		this.dimension.saveSettingsTo(settings);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Runs only after validateSettings accepted the same settings, so each key is present
		// here.
		this.input_file.loadSettingsFrom(settings);

		this.preset_height.loadSettingsFrom(settings);
		this.preset_width.loadSettingsFrom(settings);
		this.compute_ratios.loadSettingsFrom(settings);
		this.dimension.loadSettingsFrom(settings);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		this.input_file.validateSettings(settings);

		this.preset_width.validateSettings(settings);
		this.preset_height.validateSettings(settings);
		this.compute_ratios.validateSettings(settings);
		this.dimension.validateSettings(settings);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

	}

}
