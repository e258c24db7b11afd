package org.knime.neuro.dimreduction.ccipca;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;

import java.io.File;
import java.io.IOException;

import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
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
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.neuro.dimreduction.samplingpca.ReadData;

/**
 * This is the model implementation of CCIPCA: candid covariance-free incremental PCA over the
 * frames of the image column, one frame at a time.
 * 
 *
 * @param <T>
 *            the pixel type of the input images
 */
public class CCIPCANodeModel<T extends RealType<T>> extends NodeModel {

	// the logger
	private static final NodeLogger logger = NodeLogger
			.getLogger(CCIPCANodeModel.class);

	/* Number of components */
	static final String CFGKEY_K = "K";
	static final int DEFAULT_K = 5;
	private final SettingsModelIntegerBounded param_k = new SettingsModelIntegerBounded(
			CCIPCANodeModel.CFGKEY_K, CCIPCANodeModel.DEFAULT_K, 1,
			Integer.MAX_VALUE);

	/* Expected number of pixels updated per frame after the warm-up */
	static final String CFGKEY_SAMPLESIZE = "SAMPLESIZE";
	static final int DEFAULT_SAMPLESIZE = 1000;
	private final SettingsModelIntegerBounded param_samplesize = new SettingsModelIntegerBounded(
			CCIPCANodeModel.CFGKEY_SAMPLESIZE,
			CCIPCANodeModel.DEFAULT_SAMPLESIZE, 1, Integer.MAX_VALUE);

	/* flag for z-scoring every frame */
	static final String CFGKEY_ZSCORE = "ZSCORE";
	static final boolean DEFAULT_ZSCORE = false;
	private final SettingsModelBoolean zscore = new SettingsModelBoolean(
			CCIPCANodeModel.CFGKEY_ZSCORE, CCIPCANodeModel.DEFAULT_ZSCORE);

	/* pixel scores for sampling: "norm" or "correlation" */
	static final String CFGKEY_SCORE = "SCORE";
	static final String[] SCORES = new String[] { "norm", "correlation" };
	static final String DEFAULT_SCORE = "norm";
	private final SettingsModelString score = new SettingsModelString(
			CCIPCANodeModel.CFGKEY_SCORE, CCIPCANodeModel.DEFAULT_SCORE);

	/**
	 * Constructor for the node model.
	 */
	protected CCIPCANodeModel() {
		// One input table; one output: a component image per row.
		super(1, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// read the settings
		final int k = param_k.getIntValue();
		final int sample_size = param_samplesize.getIntValue();

		// read the images into a matrix, pixels x frames
		final ReadData<T> reader = new ReadData<T>(inData[0]);
		final DoubleMatrix2D matrix = reader.getMatrix();
		final int width = reader.getWidth();
		final int height = reader.getHeight();

		final SamplingIPCA ipca = new SamplingIPCA(k, width * height);
		final Zscore z = new Zscore(width * height);
		// n counts the frames given to updateV, from 1.
		int n = 0;
		for (int t = 0; t < matrix.columns(); t++) {
			exec.checkCanceled();
			exec.setProgress(((double) t) / matrix.columns());
			// a copy, since updateV deflates the frame in place
			final DoubleMatrix1D frame = matrix.viewColumn(t).copy();
			if (zscore.getBooleanValue()) {
				z.update_zscore(frame, t);
				// The first frame has no variance yet, so it only starts the mean.
				if (t == 0) {
					continue;
				}
				z.apply_zscore(frame);
			}
			if (score.getStringValue().equals("correlation")) {
				ipca.update_corr_scores(frame, height, width);
			} else {
				ipca.update_norm_scores(frame);
			}
			n++;
			ipca.updateV(frame, n, sample_size);
		}
		logger.info("CCIPCA over " + n + " frames");

		// one row per component; row v of X is component v
		final DoubleMatrix2D X = ipca.get_current_V().viewDice();
		// order[0] holds the component indices by decreasing norm
		final int[][] order = new int[1][k];
		final double[] norms = new double[k];
		for (int i = 0; i < k; i++) {
			norms[i] = Math.sqrt(X.viewRow(i).zDotProduct(X.viewRow(i)));
			int pos = i;
			while (pos > 0 && norms[order[0][pos - 1]] < norms[i]) {
				order[0][pos] = order[0][pos - 1];
				pos--;
			}
			order[0][pos] = i;
		}

		final WriteTable writer = new WriteTable(k, exec, width, height);
		return new BufferedDataTable[] { writer.X_to_table_movie(X, order,
				createOutputSpec()) };
	}

	/**
	 * One image column holding the component images.
	 */
	private DataTableSpec createOutputSpec() {
		return new DataTableSpec(new DataColumnSpec[] { new DataColumnSpecCreator(
				"Component", ImgPlusCell.TYPE).createSpec() });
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
		return new DataTableSpec[] { createOutputSpec() };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		param_k.saveSettingsTo(settings);
		param_samplesize.saveSettingsTo(settings);
		zscore.saveSettingsTo(settings);
		score.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		param_k.loadSettingsFrom(settings);
		param_samplesize.loadSettingsFrom(settings);
		zscore.loadSettingsFrom(settings);
		score.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		param_k.validateSettings(settings);
		param_samplesize.validateSettings(settings);
		zscore.validateSettings(settings);
		score.validateSettings(settings);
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
