package org.knime.neuro.movie.mergemovies;

import cern.colt.matrix.tfloat.FloatMatrix2D;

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
 * This is the model implementation of MergeMovies, appends several movies to one artificially
 * spatial ordered output.
 * @param <T>
 */
public class MergeMoviesNodeModel<T extends RealType<T>>
        extends NodeModel {

    // the logger instance
    private static final NodeLogger logger = NodeLogger
            .getLogger(MergeMoviesNodeModel.class);

	/** settings key for the count setting. */
    static final String CFGKEY_COUNT = "Count";
    /** initial default dummy setting. */
    static final int DEFAULT_COUNT = 100;
    
    /**
     * Constructor: Number of input and output ports
     */
    protected MergeMoviesNodeModel() {
        super(1, 1);
    }

    /**
     * Executes node
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    	
		// Reads the image in column 0 of every row and stacks all frames into one matrix; all
		// images must share width and height, e.g. rows with 10 and 20 frames give 30 frames.
		ReadData<T> reader = new ReadData<T>(inData[0]);
		FloatMatrix2D matrix;
		int width;
		int height;
		int frames;
		
		// getting stuff from reader
		matrix=reader.getMatrix();
		width=reader.getWidth();
		height=reader.getHeight();
		frames=reader.getFrames();
		
		//writing matrix to image/output
		MatrixToImage<T> writer = new MatrixToImage<T>(exec, matrix, width, height, frames, new ImgPlusCellFactory(exec));
		// The writer's container is already closed; its table becomes the single output, one row
		// with the merged movie.
		return new BufferedDataTable[] { exec.createBufferedDataTable(writer.getContainer().getTable(), exec) };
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
        // output spec is not known in advance
        return new DataTableSpec[1];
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
