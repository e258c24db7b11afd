package org.knime.neuro.preprocessing.spatialfilter;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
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
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusCellFactory;
import org.knime.knip.base.data.img.ImgPlusValue;
import org.knime.knip.base.node.NodeTools;
import org.knime.knip.base.node.nodesettings.SettingsModelDimSelection;

/**
 * This is the node model of the
 * "SpatialFilter" node.
 */
public class SpatialFilterNodeModel<T extends RealType<T>> extends NodeModel {

	// the logger instance
	private static final NodeLogger logger = NodeLogger
			.getLogger(SpatialFilterNodeModel.class);
		
	/** Key for storing the selected filter in the settings */
	static final String CFGKEY_TARGETFILTER = "FilterAlg";
	/** Model to set the filter to be applied to the images */
	private SettingsModelString m_targetFilter = new SettingsModelString(
			CFGKEY_TARGETFILTER, FilterAlgo.GAUSSIAN.toString());

	/** Key for storing the filter size */
	static final String CFGKEY_SIZE = "FilterSize";
	/** Default filter size */
	static final int DEFAULT_SIZE = 3;
	/**
	 * Model to set the size of the filter to be applied on the images.
	 */
	private final SettingsModelIntegerBounded m_size = new SettingsModelIntegerBounded(
			SpatialFilterNodeModel.CFGKEY_SIZE,
			SpatialFilterNodeModel.DEFAULT_SIZE, SpatialFilterNodeModel.DEFAULT_SIZE,
			Integer.MAX_VALUE);
	
	
	/** Key for storing the filter dimensions */
	static final String CFGKEY_DIM = "spaFilterDimension";
	/** Default dimension: Z */
	static final String DEFAULT_DIM = "Z";
	/**
	 * Model to select the dimension the filter is applied along.
	 */
	private final SettingsModelDimSelection m_projectionDim = new SettingsModelDimSelection(
			SpatialFilterNodeModel.CFGKEY_DIM,
			new String[] { SpatialFilterNodeModel.DEFAULT_DIM });

	/** Selected Dimension ( An index >= 0 )*/
	private int selectedDim;
	
	
	
	/**
	 * Identifier to access the column selection from within the node settings.
	 */
	public static final String CFG_COLUMN = "column";
	
	/**
	 * Configures ElementsSelectionDialog. Automatically selected by the first
	 * column of type ImgPlus or derivations of it.
	 */
	private SettingsModelString m_column = new SettingsModelString(CFG_COLUMN,
			"");
	
	/**
	 * The output {@link DataTableSpec}.
	 */
	private DataTableSpec m_outSpec;
	
	/**
	 * Column index.
	 */
	private int m_colIndex;
	

	/**
	 * Constructor for the node model.
	 */
	protected SpatialFilterNodeModel() {
		// One input port (the image table) and one output port (the same table with the image
		// column filtered).
		super(1, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// The dimension index comes from the first row's image only, so every row is expected to
		// have the same dimension layout; an empty input table has no first row and is returned
		// as it is.
		if (inData[0].getRowCount() == 0) {
			return inData;
		}
		selectedDim = getSelectedDimension(inData[0]);
		
		
		
		final BufferedDataContainer container = exec.createDataContainer(m_outSpec);
		Filter<T> filter = null;
		// The setting stores the enum's display name, e.g. "Gaussian"; upper-casing it gives the
		// constant name GAUSSIAN that valueOf needs. A string matching no constant makes valueOf
		// throw before the switch is reached.
		switch (FilterAlgo.valueOf(m_targetFilter.getStringValue()
				.toUpperCase())) {
		    case AVERAGE:
		    	filter = new AvgFilter<T>(selectedDim, m_size.getIntValue());
				break;
		    case MEDIAN:
		    	filter = new MedianFilter<T>(selectedDim, m_size.getIntValue());
				break;
		    case MIN:
		    	filter = new MinFilter<T>(selectedDim, m_size.getIntValue());
				break;
		    case MAX:
		    	filter = new MaxFilter<T>(selectedDim, m_size.getIntValue());
				break;
		    case GAUSSIAN:
		    	filter = new GaussFilter<T>(selectedDim, m_size.getIntValue());
				break;			
			// Constants without a case above, such as LAPLACE, end execution here with an
			// exception.
			default:
				logger.error(m_targetFilter.getStringValue()+" isn't implemented");
				throw new IllegalArgumentException("Unsupported filter.");
		}
				
		// loop over all images and filter them
		/* Number of Processed Rows*/
		int nr = 0;
		/* Total number of rows in table */
		double nrOfRows = inData[0].getRowCount();
		Iterator<DataRow> iter = inData[0].iterator();
		DataRow row = null;
		ImgPlusCellFactory imgCellFac = new ImgPlusCellFactory(exec);
		// nrOfRows is a double, so nr / nrOfRows is a real fraction rather than integer division;
		// e.g. 3 of 12 rows gives a progress of 0.25.
		while (iter.hasNext()) {
			row = iter.next();
			// Checked once per row, so a cancelled run stops before the next image is filtered.
			exec.checkCanceled();
			ImgPlusValue<T> value = (ImgPlusValue<T>) row
					.getCell(m_colIndex);
			final ImgPlus<T> image = value.getImgPlus();
			// The output spec has the same columns in the same order as the input, so cells can be
			// copied by index; only the selected image column is replaced.
			final DataCell[] cells = new DataCell[inData[0]
					.getDataTableSpec().getNumColumns()];
			// One filter instance, built before the loop with the chosen dimension and size, is
			// applied to every row.
			cells[m_colIndex] = imgCellFac.createCell(filter.runfilter(image));

			for (int i = 0; i < cells.length; i++) {
				if (i != m_colIndex) {
					cells[i] = row.getCell(i);
				}
			}
			// Keeping the input row key lets output rows be matched to their input rows.
			final DataRow new_row = new DefaultRow(row.getKey(), cells);
			container.addRowToTable(new_row);
		    
			// concluding successful processing of an image
		    nr++;
		    // advance progress bar
		    exec.setProgress(nr / nrOfRows);
		}
		// The container must be closed before getTable() is called on it.
		container.close();
				
		return new BufferedDataTable[] { exec.createBufferedDataTable(container.getTable(), exec)};	
	}
	
	/**
	 * calculates proper dimension index
	 */
	private int getSelectedDimension(BufferedDataTable inData) {

		/*
		 * Image stack to calculate the selected dimensions indices in
		 * dimSelection
		 */
		final ImgPlus<T> image = ((ImgPlusValue<T>) inData.iterator()
				.next().getCell(m_colIndex)).getImgPlus();

		/* create dimension selection settings */
		/* and set dialog values */
		final int[] availableDims = m_projectionDim.getSelectedDimIndices(image
				.numDimensions(), image);

		// No dimension of the first image matches the selected label, so execution fails instead
		// of filtering along some other axis.
		if (availableDims.length == 0) {
			logger.error("Didn't find expected dimension "
					+ m_projectionDim.toString());
			throw new RuntimeException();
		}

		// Only the first matching index is used even if several dimensions are selected.
		return availableDims[0];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		

		// get column index
		m_colIndex = inSpecs[0].findColumnIndex(m_column.getStringValue());
		// -1 when the stored column name is absent from the input, e.g. the empty default on first
		// configuration. The first ImgPlusValue column is then chosen and written into m_column,
		// and the user is warned.
		if (m_colIndex == -1) {
			m_colIndex = NodeTools.silentOptionalAutoColumnSelection(inSpecs[0],
					m_column, ImgPlusValue.class, new Integer[0]);

			if (m_colIndex < 0) {
				throw new InvalidSettingsException("No column selected!");
			} else {
				setWarningMessage("Auto-configure Image Column: "
						+ m_column.getStringValue());
			}
		}
		
		// Only the name and type of each input column are copied; other column properties are not
		// carried into the output spec.
		final DataColumnSpec[] allColSpecs = new DataColumnSpec[inSpecs[0]
				.getNumColumns()];
		for (int i = 0; i < allColSpecs.length; i++) {
			allColSpecs[i] = new DataColumnSpecCreator(inSpecs[0]
					.getColumnSpec(i).getName(), inSpecs[0].getColumnSpec(i)
					.getType()).createSpec();
		}
		m_outSpec = new DataTableSpec(allColSpecs);		
		
		return new DataTableSpec[] { m_outSpec };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Save, load and validate must handle the same four models, because each one reads and
		// writes under its own key.
		m_column.saveSettingsTo(settings);
		m_size.saveSettingsTo(settings);
		m_targetFilter.saveSettingsTo(settings);
		m_projectionDim.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		
		// KNIME calls this only after validateSettings has accepted the same settings.
		m_column.loadSettingsFrom(settings);
		m_size.loadSettingsFrom(settings);
		m_targetFilter.loadSettingsFrom(settings);
		m_projectionDim.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		
		m_column.validateSettings(settings);
		m_size.validateSettings(settings);
		m_targetFilter.validateSettings(settings);
		m_projectionDim.validateSettings(settings);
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

	
	/****************************************************
	 * 
	 * Filter enum declared as an inner class
	 */
	/**
	 * Enum implementing the different possible filters
	 * 
	 * @see toString() for instructions how the enums will be stored in the model
	 *
	 */
	public enum FilterAlgo {
		/**
		 * The display name in parentheses is what gets saved. execute() recovers the constant with
		 * valueOf(name.toUpperCase()), so each display name must upper-case to exactly its
		 * constant name.
		 */
		AVERAGE ("Average"), 
		MEDIAN ("Median"), 
		MIN ("Min"),
		MAX ("Max"),
		GAUSSIAN ("Gaussian"),
		LAPLACE ("Laplace");
		
		// The String value that will be saved in the model
		private final String name;
		
		// Name will be used for saving the enum in the model
		private FilterAlgo(String name) {
			this.name = name;
		}
		
		/**
		 * Final so that the stored string cannot diverge from the name execute() upper-cases for
		 * lookup.
		 */
		@Override
		public final String toString() {
			return this.name;
		}
	}
}
