/*
 * Reads a matrix from the first input table and image data blockwise from the second, hands both
 * to BlockwiseProjector, and writes its result back as image cells through MatrixToImage. The
 * image width and height come from the image reader, and the frame count comes from the first
 * table's column count. Together these three numbers size the output images. The node keeps no
 * settings or internals, and configure returns no spec, so the output table structure is known
 * only after execute runs.
 */
package org.knime.neuro.misc.timeseriesprojector;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.File;
import java.io.IOException;

import net.imglib2.type.numeric.RealType;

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
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * This is the model implementation of TimeseriesProjector.
 * 
 *
 * @param <T>
 */
public class TimeseriesProjectorNodeModel<T extends RealType<T>> extends
		NodeModel {

	// the logger instance
	private static final NodeLogger logger = NodeLogger
			.getLogger(TimeseriesProjectorNodeModel.class);

	/**
	 * Constructor for the node model.
	 */
	protected TimeseriesProjectorNodeModel() {

		// two incoming ports and one outgoing port
		super(2, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(
			final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		ReadTable reader1 = new ReadTable(inData[0]);
		BlockwiseReader<T> reader2 = new BlockwiseReader<>(inData[1]);
		int width = reader2.getWidth();
		int height = reader2.getHeight();
		// The frame count is the first table's column count, not anything read from the images. A
		// mismatch with the result matrix therefore only shows up when the writer uses these
		// dimensions.
		int frames = reader1.get_number_of_columns();
		DoubleMatrix2D matrix1 = reader1.get_matrix(); 

		
		
		// Timing goes to standard output rather than the node logger.
		System.out.println("starting multiplication");
		long before = System.currentTimeMillis();
		// The execution context goes to the projector along with both inputs.
		BlockwiseProjector tp = new BlockwiseProjector<>(matrix1,reader2,exec);
		long after = System.currentTimeMillis();
		// Floating division turns the millisecond difference into seconds without truncation, so
		// 2500 ms prints as 2.5.
		double time = (after - before) / 1000.0; // millis makes seconds!
		System.out.println("multiplication time (seconds):" + time);
		
		// then return data
		DoubleMatrix2D result =  tp.getResult();
		// viewDice is Colt's transposed view of the result, without a copy, so the writer gets the
		// result with rows and columns swapped.
		MatrixToImage<T> writer = new MatrixToImage<>(exec, result.viewDice(),
				width, height, frames, new ImgPlusCellFactory(exec));
		// The writer's container table is wrapped into a BufferedDataTable through the same
		// execution context.
		return new BufferedDataTable[]{exec.createBufferedDataTable(
				writer.getContainer().getTable(), exec)};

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
		// A null spec tells KNIME the output structure is unknown until execution.
		return new DataTableSpec[] { null };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {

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
