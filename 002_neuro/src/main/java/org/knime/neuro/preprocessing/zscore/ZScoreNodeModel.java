package org.knime.neuro.preprocessing.zscore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.imglib2.Cursor;
import net.imglib2.RandomAccess;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.CalibratedAxis;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.real.FloatType;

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
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusCellFactory;
import org.knime.knip.base.data.img.ImgPlusValue;
import org.knime.knip.base.node.NodeTools;
import org.knime.knip.base.node.nodesettings.SettingsModelDimSelection;

/**
 * This is the model implementation of ZScore Normalisation.
 * By calculating the different average and standarddeviation matrices all possible versions of ZScore normalisation can be calculated with this node.
 *
 * @param <T> the pixel type of the input images
 */
public class ZScoreNodeModel<T extends RealType<T>> extends NodeModel {

	// the logger instance
	private static final NodeLogger logger = NodeLogger
			.getLogger(ZScoreNodeModel.class);

	// input-dialog-variables
	/** Key 'global or local calculation' for settings */
	static final String CFGKEY_GLOBAL = "GLOBAL";

	/** Default value 'global or local calculation' for settings */
	static final String DEFAULT_GLOBAL = "false";

	/* Switch Button for global and individual Normalization */
	private final SettingsModelString global_normalisation = new SettingsModelString(
			ZScoreNodeModel.CFGKEY_GLOBAL, ZScoreNodeModel.DEFAULT_GLOBAL);

	/**
	 * This is the settings key for choosing between ZScore and centering only; the value is stored
	 * as the string "true" or "false".
	 */
	static final String CFGKEY_ZSCORE = "ZSCORE";

	/**
	 * By default, full ZScore is used rather than centering only.
	 */
	static final String DEFAULT_ZSCORE = "true";

	/* Switch Button for ZScore and Centering only */
	private final SettingsModelString zscore_normalisation = new SettingsModelString(
			ZScoreNodeModel.CFGKEY_ZSCORE, ZScoreNodeModel.DEFAULT_ZSCORE);

	/* Global Matrix of averages for each voxel */
	private Img<FloatType> average_matrix;

	/* Global Matrix of standard deviation for each voxel */
	private Img<FloatType> stdev_matrix;

	/**
	 * Holds one average matrix per input row, in row order; it is filled by preprocessing.
	 */
	private List<Img<FloatType>> average_matrices_list;

	/**
	 * Holds one standard deviation matrix per input row, in row order, matching the average list
	 * index for index.
	 */
	private List<Img<FloatType>> stdev_matrices_list;

	/* Global matrices calculation variables */
	private int frames;

	/** Key 'Zscore-dimension'. */
	static final String CFGKEY_DIM = "zscoreDimension";

	/** Default value 'dimension' for settings */
	static final String DEFAULT_DIM = "Z";

	/**
	 * Only the first selected dimension index is used in execute.
	 */
	private final SettingsModelDimSelection m_projectionDim = new SettingsModelDimSelection(
			ZScoreNodeModel.CFGKEY_DIM,
			new String[] { ZScoreNodeModel.DEFAULT_DIM });

	/**The index of the selected Dimension */
	private int selectedDim;

	// END input-dialog-variables

	/** Key for Image-column-setting. */
	public static final String CFG_COLUMN = "column";

	/** Instance of CFG_COLUMN. */
	private SettingsModelString m_column = new SettingsModelString(CFG_COLUMN,
			"");

	/** Instance of output table */
	private DataTableSpec m_outSpec;

	/** index of selected column (from dialog) */
	private int m_colIndex;

	/* added to the standard deviation to avoid a division by zero */
	private final float epsilon = 2.938736e-39F;

	// factory for the resulting image cells
	private ImgPlusCellFactory imgCellFac;

	/**
	 * Constructor of ZScoreNodeModel with one in- and outport.
	 */
	protected ZScoreNodeModel() {
		// The node has one input table and one output table.
		super(1, 1);
	}

	/** {@inheritDoc} */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		imgCellFac = new ImgPlusCellFactory(exec);

		// an empty input table has no first image and is returned as it is
		if (inData[0].getRowCount() == 0) {
			return inData;
		}

		// take the first image as reference
		final ImgPlus<T> tmpimg = ((ImgPlusValue<T>) inData[0].iterator().next()
				.getCell(m_colIndex)).getImgPlus();

		// find selected dimensions
		selectedDim = m_projectionDim.getSelectedDimIndices(
				tmpimg.numDimensions(), tmpimg)[0];

		// the selected dimension is reduced to size 1
		final long[] dim2D = reduceTo2Dim(tmpimg);

		// This must run before any branch below, because every branch reads the matrices or the
		// per-row lists it fills.
		preprocessing(inData, dim2D, exec);

		BufferedDataContainer container = null;

		// Check which kind of Normalization should be performed
		if (global_normalisation.getStringValue().equalsIgnoreCase("true")) {

			if (zscore_normalisation.getStringValue().equalsIgnoreCase("true")) {

				container = zscore_normalisation(exec, inData[0]);

			} else {
				container = centering_only(exec, inData[0]);
			}

		} else {
			if (zscore_normalisation.getStringValue().equalsIgnoreCase("true")) {

				container = individual_normalisation_zscore(exec, inData[0]);

			} else {

				container = individual_normalisation_centering_only(exec,
						inData[0]);
			}
		}

		// The table can only be read from a container that has been closed.
		container.close();
		return new BufferedDataTable[] { exec.createBufferedDataTable(
				container.getTable(), exec) };
	}

	/**
	 * This method does the loop through the whole input data to calculate all
	 * individual averages and standarddeviations values as well as the global
	 * ones based on all images given before all individual image
	 * normalizations for increasing speed and accuracy.
	 *
	 * It calculates also the frames (size of the selected dimension summed
	 * over all images) which are needed later for the stdDev. calculation.
	 *
	 * @param inData
	 *            the input tables containing the images
	 * @param dim2D
	 *            the dimensions of the average and standard deviation matrices
	 * @param exec
	 *            the Executioncontext
	 */
	private void preprocessing(final BufferedDataTable[] inData,
			final long[] dim2D, final ExecutionContext exec) throws CanceledExecutionException {

		// The row count is used only to scale the progress value.
		final int blocks = inData[0].getRowCount();

		// global variables for access in the whole methode
		average_matrix = new ArrayImgFactory().create(dim2D, new FloatType());

		// Copying the freshly created matrix gives a zero-filled standard deviation matrix with
		// the same dimensions as the average matrix.
		stdev_matrix = average_matrix.copy();

		average_matrices_list = new ArrayList<Img<FloatType>>();

		stdev_matrices_list = new ArrayList<Img<FloatType>>();

		// local variables necessary to access in this methode
		Iterator<DataRow> data_iter = inData[0].iterator();
        DataRow current_row = null;
        Img<T> img;
        Cursor<T> imgCursor; /* Corresp. to the imgs cursor */
        RandomAccess<FloatType> avgGlobalCursor; /* To work with the global average matrix */
        RandomAccess<FloatType> avgLocalRandomCursor; /* To work with single Local average matrix */
        Cursor<FloatType> avgLocalCursor;
        Cursor<FloatType> localStdDevCursor;
        RandomAccess<FloatType> localStdDevRandomCursor; /* To work with a single local standarddeviation matrix */
        int[] pos; /* needed for to fix the pos in the matrix through all iterations */
        Img<FloatType> localStdDevImg; /* each image has a stdDevImg which will put it as a list */
        Img<FloatType> localAverageImg; /* each image has a averageImg which will put it as a list */

        // only local variables
        int amountOfFrames = 0;
        // Counts finished rows for the progress bar.
        int counter = 0;
        float value = 0;


		while (data_iter.hasNext()) {
			current_row = data_iter.next();

			// whatever i need from the current row intended for both
			// image/row-possibilities
			img = ((ImgPlusValue<T>) current_row.getCell(m_colIndex))
					.getImgPlus();

			// Each row gets its own zero-filled average matrix of the reduced size.
			localAverageImg = new ArrayImgFactory().create(dim2D,
					new FloatType());

			imgCursor = img.localizingCursor();

			avgLocalRandomCursor = localAverageImg.randomAccess();

			avgGlobalCursor = average_matrix.randomAccess();

			// The position array is sized per image and uses int coordinates, so each coordinate
			// must fit in an int.
			pos = new int[img.numDimensions()];

			while (imgCursor.hasNext()) {
				try {
					exec.checkCanceled();
					// The first half of the progress bar covers preprocessing and the second half
					// the normalisation. For example, with 4 rows this step reports 0/8 up to 3/8,
					// and normalisation reports 4/8 up to 8/8.
					exec.setProgress((float) (counter) / (blocks * 2));
				} catch (final CanceledExecutionException e) {
					throw e;
				}
				imgCursor.fwd();
				imgCursor.localize(pos);
				// Setting the selected axis to 0 maps every voxel along that axis onto one cell of
				// the reduced matrix. For example, a 64x64x10 image with Z selected sums 10 values
				// into each cell of a 64x64x1 matrix.
				pos[selectedDim] = 0;

				// The local matrix holds running sums until the division loop below turns them
				// into averages.
				avgLocalRandomCursor.setPosition(pos);

				avgGlobalCursor.setPosition(pos);

				avgLocalRandomCursor.get().set(avgLocalRandomCursor
						.get().getRealFloat()
						+ imgCursor.get().getRealFloat());

				avgGlobalCursor.get().set(avgGlobalCursor
						.get().getRealFloat()
						+ imgCursor.get().getRealFloat());

			}

			counter++;

			/* Check how many frames (Zslices) or images are 'in' the current image */
			if (img.dimension(selectedDim) > 0) {
				// The global divisor is the selected-axis length summed over all rows. For
				// example, images with 10, 10 and 20 slices give 40 frames, so each global average
				// cell is its total divided by 40.
				amountOfFrames += img.dimension(selectedDim);
			}

			avgLocalCursor = localAverageImg.cursor();

			// The sums are divided by this image's own selected-axis length, not by the global
			// frame count.
			while (avgLocalCursor.hasNext()) {
				avgLocalCursor.fwd();

				avgLocalCursor.get().set(avgLocalCursor
						.get().getRealFloat()
						/ img.dimension(selectedDim));
			}

			// Each row gets its own zero-filled matrix for squared deviations, which becomes its
			// standard deviation below.
			localStdDevImg = new ArrayImgFactory().create(dim2D,
					new FloatType());

			localStdDevRandomCursor = localStdDevImg.randomAccess();

			// The same image is walked again so that the deviations are taken from the local
			// average, which is only final after the division loop above.
			imgCursor.reset();

			value = 0;
			while (imgCursor.hasNext()) {

				imgCursor.fwd();
				imgCursor.localize(pos);
				pos[selectedDim] = 0;

				localStdDevRandomCursor.setPosition(pos);

				avgLocalRandomCursor.setPosition(pos);

				// (x - ø)
				value = imgCursor.get().getRealFloat()
						- avgLocalRandomCursor.get()
								.getRealFloat();

				/* sum up the squared deviations */

				localStdDevRandomCursor.get().set(localStdDevRandomCursor
						.get().getRealFloat() + value * value);

			}

			localStdDevCursor = localStdDevImg.cursor();

			while (localStdDevCursor.hasNext()) {

				localStdDevCursor.fwd();

				localStdDevCursor.get().set((float) Math
						.sqrt(localStdDevCursor.get()
								.getRealFloat()
								/ (img.dimension(selectedDim) - 1)));
			}

			// Matrices are appended in row order. The individual normalisation methods fetch them
			// by a running row index, so both must iterate the same table in the same order.
			average_matrices_list.add(localAverageImg.copy());

			stdev_matrices_list.add(localStdDevImg.copy());

		}

		// The total frame count is kept in a field after preprocessing finishes.
		frames = amountOfFrames;

		// divide the global matrix by the number of frames
		Cursor<FloatType> cur = average_matrix.cursor();

		while (cur.hasNext()) {
			cur.fwd();
			cur.get().set(cur.get().getRealFloat()
					/ amountOfFrames);
		}

		cur.reset();

		// A second pass over the table is needed because global deviations must be measured
		// against the global mean, which is only final after every row has been summed and
		// divided.
		data_iter = inData[0].iterator();

		while (data_iter.hasNext()) {
			current_row = data_iter.next();

			// image corresponding to the current row
			img = ((ImgPlusValue<T>) current_row.getCell(m_colIndex))
					.getImgPlus();

			imgCursor = img.localizingCursor();

			RandomAccess<FloatType> stdDevGlobalCursor = stdev_matrix
					.randomAccess();

			avgGlobalCursor = average_matrix.randomAccess();

			pos = new int[img.numDimensions()];

			value = 0;

			// fill the global standard deviation matrix
			while (imgCursor.hasNext()) {

				imgCursor.fwd();
				imgCursor.localize(pos);
				pos[selectedDim] = 0;

				stdDevGlobalCursor.setPosition(pos);

				avgGlobalCursor.setPosition(pos);

				// (x - ø)
				value = imgCursor.get().getRealFloat()
						- avgGlobalCursor.get().getRealFloat();

				stdDevGlobalCursor.get().set(stdDevGlobalCursor
						.get().getRealFloat() + value * value);

			}

		}

		cur = stdev_matrix.cursor();

		// calculate the global standard deviation matrix
		while (cur.hasNext()) {

			cur.fwd();

			cur.get().set((float) Math
					.sqrt(cur.get().getRealFloat()
							/ (amountOfFrames - 1)));

		}

		cur.reset();
		// End of global average + stdDev. calculation

	}

	/**
	 * Copies the dimensions of the given image with the selected dimension set to 1.
	 *
	 * @param img The img to resize
	 * @return a <code>long[]</code> with the dimensions of <code>img</code> and the selected dimension set to 1
	 */
	private long[] reduceTo2Dim(final Img<T> img) {
		final long[] dim2D = new long[img.numDimensions()];

		img.dimensions(dim2D);

		dim2D[selectedDim] = 1;
		return dim2D;
	}

	/**
	 * Calculates the ZScore on every images iterated by the given
	 * <code>data</code> table individually.
	 *
	 * @param exec
	 *            the <code>{@link ExecutionContext}</code> for
	 *            monitoring/cancel
	 * @param data
	 *            the conventional image table that should be normalized with ZScore individually
	 * @return the normalized table with the ZScore
	 */
	private BufferedDataContainer individual_normalisation_zscore(
			final ExecutionContext exec, final BufferedDataTable data) throws CanceledExecutionException {

		/* Initialize the output container */
		final BufferedDataContainer container = exec.createDataContainer(m_outSpec);

		// The row count is used only to scale the progress value.
		final int blocks = data.getRowCount();

		Iterator<DataRow> iter = data.iterator();

		DataRow row = null;

		int localIndex = 0;

		// variables for looping through a single image
		ImgPlus<T> img;

		ImgPlus<FloatType> resultImg;

		Cursor<T> imgCursor;

		long[] dim;

		RandomAccess<FloatType> resultImgCursor;

		Img<FloatType> localAvg;

		Img<FloatType> localStdDev;

		RandomAccess<FloatType> localAvgCursor;

		RandomAccess<FloatType> localStdDevCursor;

		int[] pos;

		while (iter.hasNext()) {

			row = iter.next();

			// image corresponding to the current row
			img = ((ImgPlusValue<T>) row.getCell(m_colIndex)).getImgPlus();

			// iterator that loops through the img
			imgCursor = img.localizingCursor();

			// setting up resultImg which later will contain the procesed img
			// values
			dim = new long[img.numDimensions()];
			img.dimensions(dim);

			resultImg = new ImgPlus<FloatType>(new ArrayImgFactory().create(dim,
					new FloatType()));

			// to get the correct Axis' for the normalized image (important at
			// the end)
			resultImg.setAxis(img.axis(selectedDim), selectedDim);

			resultImgCursor = resultImg.randomAccess();

			// extract center matrix and stdevmatrix from list
			localAvg = average_matrices_list.get(localIndex);

			// The deviation matrix at this index belongs to the same input row as the average at
			// this index.
			localStdDev = stdev_matrices_list.get(localIndex);

			// initializes RandosAccessible to access the 2D Images (local
			// average and standardmatrix)
			localAvgCursor = localAvg.randomAccess();

			localStdDevCursor = localStdDev.randomAccess();

			pos = new int[img.numDimensions()];

			// fill the new image
			while (imgCursor.hasNext()) {

				imgCursor.fwd();
				imgCursor.localize(pos);
				pos[selectedDim] = 0; // 0 for Depth

				localAvgCursor.setPosition(pos);

				localStdDevCursor.setPosition(pos);

				// The full input position is copied, including the selected axis, so the result
				// has the same shape as the input image.
				resultImgCursor.setPosition(imgCursor);

				// ZScore in a complete 3D / ND case
				resultImgCursor.get().set((imgCursor.get()
						.getRealFloat() - localAvgCursor.get()
						.getRealFloat())
						/ (localStdDevCursor.get().getRealFloat() + epsilon));

			}

			localIndex++;

			// Update Displayprogess
			try {
				exec.checkCanceled();
				// Progress is reported after the row's image is filled, starting from the half-way
				// mark left by preprocessing.
				exec.setProgress(((float) (blocks + localIndex) / (blocks * 2)));
			} catch (final CanceledExecutionException e1) {
				throw e1;
			}

			// updated row with modified imgPlus
			// create a new row (incl. changed img) and add it to the container
			// perform COPY of values --> memory intensive
			try {
				// Every cell except the image column is reused from the input row, and the row key
				// is kept, so only the image changes.
				final DataCell[] cells = new DataCell[data.getDataTableSpec().getNumColumns()];

				for (int i = 0; i < cells.length; ++i) {
					cells[i] = row.getCell(i);
				}

				// The normalised image is always stored as float, whatever the input pixel type T
				// is.
				cells[m_colIndex] = imgCellFac.createCell(resultImg);

				final DataRow new_row = new DefaultRow(row.getKey(), cells);

				container.addRowToTable(new_row);
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}

		}

		container.close();
		return container;
	}

	/**
	 * Centers every image iterated by the given <code>data</code> table individually.
	 *
	 * @param exec
	 *            the <code>{@link ExecutionContext}</code> for
	 *            monitoring/cancel
	 * @param data
	 *            the conventional image table that should be centered individually
	 * @return the normalized table with the only centering applied
	 */
	private BufferedDataContainer individual_normalisation_centering_only(
			final ExecutionContext exec, final BufferedDataTable data) throws CanceledExecutionException {

		/* Initialize the output container */
		final BufferedDataContainer container = exec.createDataContainer(m_outSpec);

		// The row count is used only to scale the progress value.
		final int blocks = data.getRowCount();

		Iterator<DataRow> iter = data.iterator();

		DataRow row = null;

		int localIndex = 0;

		// variables for looping through a single image
		ImgPlus<T> img;

		ImgPlus<FloatType> resultImg;

		Cursor<T> imgCursor;

		long[] dim;

		RandomAccess<FloatType> resultImgCursor;

		Img<FloatType> localAvg;

		RandomAccess<FloatType> localAvgCursor;

		int[] pos;

		while (iter.hasNext()) {

			row = iter.next();

			// image corresponding to the current row
			img = ((ImgPlusValue<T>) row.getCell(m_colIndex)).getImgPlus();

			// iterator that loops through the img
			imgCursor = img.localizingCursor();

			// setting up resultImg which later will contain the procesed img
			// values
			dim = new long[img.numDimensions()];
			img.dimensions(dim);

			resultImg = new ImgPlus<FloatType>(new ArrayImgFactory().create(dim,
					new FloatType()));

			// to get the correct Axis' for the normalized image (important at
			// the end)
			resultImg.setAxis(img.axis(selectedDim), selectedDim);

			resultImgCursor = resultImg.randomAccess();

			// extract center matrix from list
			localAvg = average_matrices_list.get(localIndex);

			// initializes RandosAccessible to access the 2D Images local
			// average
			localAvgCursor = localAvg.randomAccess();

			pos = new int[img.numDimensions()];

			// fill the new image
			while (imgCursor.hasNext()) {

				imgCursor.fwd();
				imgCursor.localize(pos);
				pos[selectedDim] = 0; // 0 for Depth

				localAvgCursor.setPosition(pos);

				resultImgCursor.setPosition(imgCursor);

				resultImgCursor.get().set(imgCursor.get()
						.getRealFloat()
						- localAvgCursor.get().getRealFloat());

			}

			// Keeps the list index aligned with the current row.
			localIndex++;

			// Update Displayprogess
			try {
				exec.checkCanceled();
				exec.setProgress(((float) (blocks + localIndex) / (blocks * 2)));
			} catch (final CanceledExecutionException e1) {
				throw e1;
			}

			// updated row with modified imgPlus
			// create a new row (incl. changed img) and add it to the container
			// perform COPY of values --> memory intensive

			try {
				final DataCell[] cells = new DataCell[data.getDataTableSpec().getNumColumns()];

				for (int i = 0; i < cells.length; ++i) {
					cells[i] = row.getCell(i);
				}

				cells[m_colIndex] = imgCellFac.createCell(resultImg);

				final DataRow new_row = new DefaultRow(row.getKey(), cells);

				container.addRowToTable(new_row);
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}

		}

		container.close();
		return container;
	}

	/**
	 * Centers the images iterated by the given <code>data</code> table with the global computed average
	 * matrix computed in the <code>preprocessing( inData, dim2D, exec )</code> method.
	 *
	 * @param exec
	 *            the <code>{@link ExecutionContext}</code> for
	 *            monitoring/cancel
	 * @param data
	 *            the conventional image table that should be centered globally
	 * @return the normalized table with global, only center manipulation
	 */
	private BufferedDataContainer centering_only(final ExecutionContext exec, final BufferedDataTable data)
			throws CanceledExecutionException {

		/* Initialize the output container */
		final BufferedDataContainer container = exec.createDataContainer(m_outSpec);

		final int blocks = data.getRowCount();

		Iterator<DataRow> iter = data.iterator();

		DataRow row = null;

		// One random access is shared across all rows, since the global average matrix is the same
		// for every image.
		RandomAccess<FloatType> globalAvgCursor = average_matrix.randomAccess();

		int counter = 0;

		// variables for looping through a single image
		ImgPlus<T> img;

		ImgPlus<FloatType> resultImg;

		Cursor<T> imgCursor;

		long[] dim;

		RandomAccess<FloatType> resultImgCursor;

		int[] pos;

		while (iter.hasNext()) {

			row = iter.next();

			// image corresponding to the current row
			img = ((ImgPlusValue<T>) row.getCell(m_colIndex)).getImgPlus();

			// iterator that loops through the img
			imgCursor = img.localizingCursor();

			// setting up resultImg which later will contain the procesed img
			// values
			dim = new long[img.numDimensions()];
			img.dimensions(dim);

			resultImg = new ImgPlus<FloatType>(new ArrayImgFactory().create(dim,
					new FloatType()));

			// to get the correct Axis' for the normalized image (important at
			// the end)
			resultImg.setAxis(img.axis(selectedDim), selectedDim);

			resultImgCursor = resultImg.randomAccess();

			// Update Displayprogess
			try {
				exec.checkCanceled();
				// Progress is reported before this row is processed, so the last row reports a
				// value just below 1.
				exec.setProgress(((float) (blocks + counter) / (blocks * 2)));
			} catch (final CanceledExecutionException e1) {
				throw e1;
			}

			// for progessbar
			counter++;

			pos = new int[img.numDimensions()];

			// fill the new image
			while (imgCursor.hasNext()) {

				imgCursor.fwd();
				imgCursor.localize(pos);
				pos[selectedDim] = 0; // 0 for Depth

				globalAvgCursor.setPosition(pos);

				resultImgCursor.setPosition(imgCursor);

				resultImgCursor.get().set(imgCursor.get()
						.getRealFloat()
						- globalAvgCursor.get().getRealFloat());

			}

			// updated row with modified imgPlus
			// create a new row (incl. changed img) and add it to the container
			// perform COPY of values --> memory intensive
			try {
				final DataCell[] cells = new DataCell[data.getDataTableSpec().getNumColumns()];

				for (int i = 0; i < cells.length; ++i) {
					cells[i] = row.getCell(i);
				}

				cells[m_colIndex] = imgCellFac.createCell(resultImg);

				final DataRow new_row = new DefaultRow(row.getKey(), cells);

				container.addRowToTable(new_row);
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}

		}

		container.close();
		return container;
	}

	/**
	 * Calculates and normalizes the images given in <code>data</code> table(s) with global computed average
	 * and standard deviation matrices, computed in the <code>preprocessing( inData, dim2D, exec )</code> method.
	 *
	 * @param exec
	 *            the <code>{@link ExecutionContext}</code> for
	 *            monitoring/cancel
	 * @param data
	 *            the conventional image table that should be standardized globally with computed average
	 *            matrix and standard deviation matrix
	 * @return the table normalized globally with the ZScore
	 */
	private BufferedDataContainer zscore_normalisation(
			final ExecutionContext exec, final BufferedDataTable data) throws CanceledExecutionException {

		/* Initialize the output container */
		final BufferedDataContainer container = exec.createDataContainer(m_outSpec);

		System.out.println(m_outSpec.toString());

		final int blocks = data.getRowCount();

		// The global average and deviation matrices are shared by all rows, so one random access
		// each suffices.
		RandomAccess<FloatType> globalAvgCursor = average_matrix.randomAccess();

		RandomAccess<FloatType> globalStdDevCursor = stdev_matrix
				.randomAccess();

		Iterator<DataRow> iter = data.iterator();

		DataRow row = null;

		int counter = 0;

		// variables for looping through a single image
		ImgPlus<T> img;

		ImgPlus<FloatType> resultImg;

		Cursor<T> imgCursor;

		long[] dim;

		RandomAccess<FloatType> resultImgCursor;

		int[] pos;

		while (iter.hasNext()) {

			row = iter.next();

			// image corresponding to the current row
			img = ((ImgPlusValue<T>) row.getCell(m_colIndex)).getImgPlus();

			// iterator that loops through the img
			imgCursor = img.localizingCursor();

			// setting up resultImg which later will contain the procesed img
			// values
			dim = new long[img.numDimensions()];
			img.dimensions(dim);

			resultImg = new ImgPlus<FloatType>(new ArrayImgFactory().create(dim,
					new FloatType()));

			// to get the correct Axis' for the normalized image (important at
			// the end)
			resultImg.setAxis(img.axis(selectedDim), selectedDim);

			resultImgCursor = resultImg.randomAccess();

			// Update Displayprogess
			try {
				exec.checkCanceled();
				exec.setProgress(((float) (blocks + counter) / (blocks * 2)));
			} catch (final CanceledExecutionException e1) {
				throw e1;
			}

			// for progessbar
			counter++;

			pos = new int[img.numDimensions()];

			// fill the new image
			while (imgCursor.hasNext()) {

				imgCursor.fwd();
				imgCursor.localize(pos);
				pos[selectedDim] = 0; // 0 for Depth

				globalAvgCursor.setPosition(pos);

				globalStdDevCursor.setPosition(pos);

				resultImgCursor.setPosition(imgCursor);

				// ZScore in a complete 3D / ND case
				resultImgCursor.get().set((imgCursor.get()
						.getRealFloat() - globalAvgCursor.get()
						.getRealFloat())
						/ (globalStdDevCursor.get()
								.getRealFloat() + epsilon));

			}

			// updated row with modified imgPlus
			// create a new row (incl. changed img) and add it to the container
			// perform COPY of values --> memory intensive

			try {
				final DataCell[] cells = new DataCell[data.getDataTableSpec().getNumColumns()];

				for (int i = 0; i < cells.length; ++i) {
					cells[i] = row.getCell(i);
				}

				cells[m_colIndex] = imgCellFac.createCell(resultImg);

				final DataRow new_row = new DefaultRow(row.getKey(), cells);

				container.addRowToTable(new_row);
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}

		}

		container.close();
		return container;
	}

	/** {@inheritDoc} */
	@Override
	protected void reset() {
	}

	/** {@inheritDoc} */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {

		/* first: look if the stored index of the column fits to the given table */
		m_colIndex = inSpecs[0].findColumnIndex(m_column.getStringValue());

		// A result of -1 means no column with the configured name exists in the input spec.
		if (m_colIndex == -1) {

			/* second: auto-guess the column if a column with correct type exists */
			m_colIndex = NodeTools.silentOptionalAutoColumnSelection(inSpecs[0],
					m_column, ImgPlusValue.class, new Integer[] {});

			// A negative index means the auto-selection found no column holding image values.
			if (m_colIndex < 0) {
				throw new InvalidSettingsException("No column selected!");
			}

			/* rather warn the user if he uses auto-selection */
			setWarningMessage("Auto-configure Image Column: "
					+ m_column.getStringValue());
		}

		// the output spec has the same columns as the input
		final DataColumnSpec[] allColSpecs = new DataColumnSpec[inSpecs[0]
				.getNumColumns()];

		for (int i = 0; i < allColSpecs.length; i++) {
			// The output spec repeats the input column names and types, so the image column keeps
			// its declared type.
			allColSpecs[i] = (new DataColumnSpecCreator(inSpecs[0].getColumnSpec(i).getName(), inSpecs[0].getColumnSpec(i).getType())).createSpec();
		}

		m_outSpec = new DataTableSpec(allColSpecs);

		return new DataTableSpec[] { m_outSpec };
	}

	/** {@inheritDoc} */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Each setting uses its own key, so the save order does not matter.
		zscore_normalisation.saveSettingsTo(settings);
		global_normalisation.saveSettingsTo(settings);
		m_projectionDim.saveSettingsTo(settings);
		m_column.saveSettingsTo(settings);
	}

	/** {@inheritDoc} */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		zscore_normalisation.loadSettingsFrom(settings);
		global_normalisation.loadSettingsFrom(settings);
		m_projectionDim.loadSettingsFrom(settings);
		m_column.loadSettingsFrom(settings);
	}

	/** {@inheritDoc} */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		zscore_normalisation.validateSettings(settings);
		global_normalisation.validateSettings(settings);
		m_projectionDim.validateSettings(settings);
		m_column.validateSettings(settings);
	}

	/** {@inheritDoc} */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
	}

	/** {@inheritDoc} */
	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
	}

}
