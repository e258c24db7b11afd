/*
 * Splits a movie table into blocks of frames and outputs one image cell per block. execute reads
 * the block length setting, lets BlockwiseReader choose the blocks, copies each into a matrix and
 * hands it to IncrementalWriter, then wraps the closed container as the single output table. The
 * settings methods keep block_length in step with the dialog through the shared key.
 */
package org.knime.neuro.misc.makeblocks;

import cern.colt.matrix.tfloat.FloatMatrix2D;

import java.io.File;
import java.io.IOException;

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
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * divide large movie (timeframes > blocklength) into small movie blocks
 * duration is defined by block_length
 * 
 *
 */
public class MakeBlocksNodeModel extends NodeModel {

	private static final NodeLogger logger = NodeLogger
			.getLogger(MakeBlocksNodeModel.class);

	/** the settings key which is used to retrieve and 
        store the settings (from the dialog or from a settings file)
       (package visibility to be usable from the dialog). */
	static final String CFGKEY_BLOCKLENGTH = "BLOCKLENGTH";

	/** initial default block length value. */
	static final int DEFAULT_BLOCKLENGTH = 1000;

	/**
	 * The lower bound of 1 keeps the reader's frames / block_size division defined.
	 */
	private final SettingsModelIntegerBounded block_length =
		new SettingsModelIntegerBounded(MakeBlocksNodeModel.CFGKEY_BLOCKLENGTH,
				MakeBlocksNodeModel.DEFAULT_BLOCKLENGTH,
				1, Integer.MAX_VALUE);




	/**
	 * Constructor for the node model.
	 */
	protected MakeBlocksNodeModel() {
		super(1, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		int length = block_length.getIntValue(); 
		BlockwiseReader reader = new BlockwiseReader<>(inData[0], length);
		int width = reader.getWidth();
		int height = reader.getHeight();

		IncrementalWriter writer = new IncrementalWriter(width, height, new ImgPlusCellFactory(exec), exec);
		int nr_of_blocks = reader.get_nr_of_blocks();

		for (int i = 0; i<nr_of_blocks; i++) {
			FloatMatrix2D matrix = reader.readBlock(i);
			// The frame count is taken from the matrix column count, since sub blocks can differ
			// in length; the row key is the block index, e.g. "0", "1".
			writer.write_block(matrix, matrix.columns(), ""+i);
			exec.checkCanceled();
			// Progress is i / nr_of_blocks after block i, so with 4 blocks it reports 0, 0.25, 0.5
			// and 0.75; checking for cancel between blocks stops the loop before the next read.
			exec.setProgress((float) i / nr_of_blocks);
		}

		BufferedDataTable[] t = null;
		try {
			// getContainer closes the container, so no block may be written after this point.
			t = new BufferedDataTable[]{exec.createBufferedDataTable(
					writer.getContainer().getTable(), exec)};
		} catch (CanceledExecutionException e) {
			throw e;
		}

		return t; 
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

		// A null spec tells the framework the output columns are not known before execution.
		return new DataTableSpec[]{null};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		block_length.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
	throws InvalidSettingsException {
		block_length.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
	throws InvalidSettingsException {
		block_length.validateSettings(settings);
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
