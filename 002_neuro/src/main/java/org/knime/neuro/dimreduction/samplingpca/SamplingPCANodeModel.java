/*
 * Node model that reduces a table of images to k components and returns the component matrix V,
 * plus either eigenimages or a note. execute reads the five settings and builds a data matrix from
 * the first input table. In exact mode it reads the whole table; otherwise it samples the table at
 * the configured rate. It hands the matrix to SamplingPCA with the image width and height, then
 * writes the transposed V through write_to_table as the first output. In exact mode U becomes
 * images via MatrixToImage for the second output; otherwise the second output is a one-row message
 * table. The same settings models are used by saveSettingsTo, validateSettings and
 * loadValidatedSettingsFrom, which the framework calls to persist and restore them.
 */
package org.knime.neuro.dimreduction.samplingpca;

import cern.colt.matrix.tdouble.DoubleMatrix2D;

import java.io.File;
import java.io.IOException;

import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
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
import org.knime.core.node.defaultnodesettings.SettingsModelDoubleBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * This is the model implementation of SamplingPCA.
 * 
 *
 * @param <T>
 *            the pixel type of the input images
 */
public class SamplingPCANodeModel<T extends RealType<T>> extends NodeModel {

	// the logger
	private static final NodeLogger logger = NodeLogger
			.getLogger(SamplingPCANodeModel.class);

	/* Dimensionality of transformed space */
	static final String CFGKEY_K = "K";
	static final int DEFAULT_K = 50;
	/**
	 * Number of components k, stored under key K; the bounds reject any value below 1 when
	 * settings are validated or loaded.
	 */
	private final SettingsModelIntegerBounded param_k = new SettingsModelIntegerBounded(
			SamplingPCANodeModel.CFGKEY_K, SamplingPCANodeModel.DEFAULT_K, 1,
			Integer.MAX_VALUE);
	
	

	/* Sampling rate */
	static final String CFGKEY_SAMPLINGRATE = "SAMPLINGRATE";
	static final double DEFAULT_SAMPLINGRATE = 0.05;
	/**
	 * Fraction of the data to sample in approximate mode, bounded to 0 to 1; execute replaces it
	 * with 1 before the PCA call in both modes.
	 */
	private SettingsModelDoubleBounded param_samplingrate = new SettingsModelDoubleBounded(
			SamplingPCANodeModel.CFGKEY_SAMPLINGRATE,
			SamplingPCANodeModel.DEFAULT_SAMPLINGRATE, 0, 1.0);

	/* flag for exact PCA */
	static final String CFGKEY_EXACT = "EXACT";
	static final String DEFAULT_EXACT = "false";
	/**
	 * Exact-mode flag kept as the text "true" or "false"; execute compares this text by string
	 * equality in two places, so it decides both which reader runs and which second output is
	 * built.
	 */
	private final SettingsModelString exact_PCA = new SettingsModelString(
			SamplingPCANodeModel.CFGKEY_EXACT,
			SamplingPCANodeModel.DEFAULT_EXACT);

	/* Precision */
	static final String CFGKEY_PRECISION = "PRECISION";
	static final double DEFAULT_PRECISION = 0.000001;
	/**
	 * Precision handed unchanged to SamplingPCA, bounded to 0 to 1.
	 */
	private SettingsModelDoubleBounded param_precision = new SettingsModelDoubleBounded(
			SamplingPCANodeModel.CFGKEY_PRECISION,
			SamplingPCANodeModel.DEFAULT_PRECISION, 0, 1.0);

	/* Max iteration */
	static final String CFGKEY_MAXITER = "MAXITER";
	static final int DEFAULT_MAXITER = 10;
	/**
	 * Iteration cap handed unchanged to SamplingPCA; at least 1.
	 */
	private final SettingsModelIntegerBounded param_maxiter = new SettingsModelIntegerBounded(
			SamplingPCANodeModel.CFGKEY_MAXITER,
			SamplingPCANodeModel.DEFAULT_MAXITER, 1, Integer.MAX_VALUE);

	/**
	 * Constructor for the node model.
	 */
	protected SamplingPCANodeModel() {
		// One input table of images; two outputs: the component table, then the image or message
		// table.
		super(1, 2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// read the settings
		final int k = param_k.getIntValue();
		// Not final because both reading branches overwrite it with 1 before SamplingPCA is built.
		double sampling_rate = param_samplingrate.getDoubleValue();
		final double precision = param_precision.getDoubleValue();
		final int max_iter = param_maxiter.getIntValue();
		// Image width and height come from whichever reader runs and are later passed to
		// SamplingPCA and MatrixToImage.
		int width = 0;
		int height = 0;

		// read the images into a matrix
		final DoubleMatrix2D matrix;
		if (exact_PCA.getStringValue().equals("true")) { // Exact PCA
			final ReadData<T> reader = new ReadData<T>(inData[0]);
			matrix = reader.getMatrix();
			width = reader.getWidth();
			height = reader.getHeight();
			// The full matrix is passed on as it is, so the rate given to SamplingPCA is 1 here as
			// well.
			sampling_rate = 1;
		} else {
			// Approximate mode: the sampler builds the matrix through get_sample at the configured
			// rate, 0.05 by default.
			final ReadSample<T> sampler = new ReadSample<T>(inData[0]);
			matrix = sampler.get_sample(sampling_rate);
			width = sampler.getWidth();
			height = sampler.getHeight();
			sampling_rate = 1;// now, that matrix is already sampled
		}
		System.out.println("starting spca");
		// SamplingPCA
		final long before = System.currentTimeMillis();
		// The time measured around this constructor call is what gets printed as the PCA time; V
		// and U are read from this object afterwards.
		final SamplingPCA spca = new SamplingPCA(matrix, k, width, height,
				sampling_rate, exec, precision, max_iter);
		final long after = System.currentTimeMillis();
		// Milliseconds to seconds, e.g. 2500 ms gives 2.5.
		final double time = ((double) (after - before)) / 1000;
		System.out.println(new StringBuilder("PCA time (seconds):").append(time)
				.toString());

		final DoubleMatrix2D V = spca.get_V();

		// write V out, and write U in output_spec if the matrix U is
		// constructed
		if (exact_PCA.getStringValue().equals("false")) { // Approxmate PCA
			// viewDice swaps rows and columns of V, so each row of the first output holds one
			// column of V.
			final BufferedDataTable out = write_to_table(exec, V.viewDice());

			// A single string column named empty carries the note that approximate mode computes
			// no images.
			DataColumnSpec[] allColSpecs = new DataColumnSpec[1];
			allColSpecs[0] = new DataColumnSpecCreator("empty",
					StringCell.TYPE).createSpec();
			DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
			BufferedDataContainer container = exec.createDataContainer(
					outputSpec);
			StringCell[] s = new StringCell[1];
			s[0] = new StringCell(
					"For approximate PCA, no images are computed. Perform postmultiplication with TimeseriesProjector to obtain images.");
			DataRow row = new DefaultRow(new RowKey("empty"), s);

			container.addRowToTable(row);
			container.close();
			BufferedDataTable out2 = container.getTable();
			return new BufferedDataTable[] { out, out2 };
		} else { // Compute Eigenimages if exact PCA
			// The first output is built the same way in both modes.
			final BufferedDataTable out = write_to_table(exec, V.viewDice());
			// U is turned into k images of width by height, with cells created by an
			// ImgPlusCellFactory bound to exec.
			final MatrixToImage<T> writer = new MatrixToImage<T>(
					exec, spca.get_U(), width, height, k,
					new ImgPlusCellFactory(exec));
			// The container's table is wrapped into a BufferedDataTable through exec before it is
			// returned.
			return new BufferedDataTable[] { out, exec.createBufferedDataTable(
					writer.getContainer().getTable(), exec) };
		}

	}

	/**
	 * Copies a matrix cell by cell into a new table, with one double column per matrix column
	 * named by its index from 0. Each matrix row becomes one table row keyed by its index. For
	 * example, a 3 x 2 matrix gives rows 0 to 2 and columns 0 and 1.
	 */
	private BufferedDataTable write_to_table(final ExecutionContext exec,
			final DoubleMatrix2D matrix) {
		// create V matrix output table spec
		final DataColumnSpec[] allColSpecs = new DataColumnSpec[matrix
				.columns()];
		for (int i = 0; i < matrix.columns(); i++) {
			allColSpecs[i] = new DataColumnSpecCreator(
					new StringBuilder().append(i).toString(), DoubleCell.TYPE)
							.createSpec();
		}
		final DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
		final BufferedDataContainer container = exec
				.createDataContainer(outputSpec);
		for (int i = 0; i < matrix.rows(); i++) {
			final RowKey key = new RowKey("" + i);

			final DoubleCell[] cells = new DoubleCell[matrix.columns()];
			for (int j = 0; j < matrix.columns(); j++) {
				cells[j] = new DoubleCell(matrix.getQuick(i, j));
			}
			final DataRow row = new DefaultRow(key, cells);
			container.addRowToTable(row);
		}

		// The container must be closed before getTable can return the finished table.
		container.close();
		return container.getTable();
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
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// Two null specs leave the output layouts unknown until execute, since their columns
		// depend on the data and on k.
		return new DataTableSpec[2];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Each settings model writes its value under its own key, so the order of these calls does
		// not matter.
		param_k.saveSettingsTo(settings);
		param_samplingrate.saveSettingsTo(settings);
		param_maxiter.saveSettingsTo(settings);
		param_precision.saveSettingsTo(settings);
		exact_PCA.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// The framework calls this only after validateSettings has accepted the same settings.
		param_k.loadSettingsFrom(settings);
		param_samplingrate.loadSettingsFrom(settings);
		param_maxiter.loadSettingsFrom(settings);
		param_precision.loadSettingsFrom(settings);
		exact_PCA.loadSettingsFrom(settings);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// Each call checks that its key is present and, for the bounded models, that the value
		// lies in range, without changing the current values.
		param_k.validateSettings(settings);
		param_samplingrate.validateSettings(settings);
		param_maxiter.validateSettings(settings);
		param_precision.validateSettings(settings);
		exact_PCA.validateSettings(settings);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec)
					throws IOException, CanceledExecutionException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec)
					throws IOException, CanceledExecutionException {

		// nothing to save
	}

}
