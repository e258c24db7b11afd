/*
 * Colors a set of movies with a lookup table. execute reads every movie from the first input's
 * image column into one matrix with a row per pixel and a column per frame. It reads the second
 * input as integer rows, one per color. It bins every matrix value into as many equal-width
 * intervals between the global min and max as there are colors. It then rebuilds one RGB image per
 * input row from those bin indices. The single integer setting passes through the usual save,
 * validate and load hooks.
 */
package org.knime.neuro.vis.applycolortable;

import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tint.IntMatrix2D;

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
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * This is the model implementation of ApplyColorTable.
 * 
 *
 */
public class ApplyColorTableNodeModel<T extends RealType<T>> extends NodeModel {
    
    // the logger instance
    private static final NodeLogger logger = NodeLogger
            .getLogger(ApplyColorTableNodeModel.class);
    
    /** the settings key which is used to retrieve and 
        store the settings (package visibility). */
	static final String CFGKEY_COUNT = "Count";

    /** initial default count value. */
    static final int DEFAULT_COUNT = 100;

    
    /**
     * Bounded integer stored under "Count" with default 100. The bounds span the whole int range,
     * so any stored integer passes validation.
     */
    private final SettingsModelIntegerBounded m_count = new SettingsModelIntegerBounded(
    		ApplyColorTableNodeModel.CFGKEY_COUNT, ApplyColorTableNodeModel.DEFAULT_COUNT, Integer.MIN_VALUE,
            Integer.MAX_VALUE);
    
    /**
     * Constructor for the node model.
     */
    protected ApplyColorTableNodeModel() {
    
        // two input ports, one output port
        super(2,1);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

     // read in movie matrix
        ReadData movie_reader = new ReadData<T>(inData[0]);
        
        // A second input whose first column name contains neither "width" nor "time series" is
        // read with one matrix row per table row. MatrixToImage takes columns 0 to 2 of each row
        // as the three channels of one color.
        ReadTable color_table_reader = new ReadTable(inData[1]);
        
        
        //get the relevant data
        int width = movie_reader.getWidth();
        // Width and height come from the last image row that was read. All movies are packed into
        // one matrix of width*height rows, so they must share these sizes.
        int height = movie_reader.getHeight();
        movie_reader.getFrames();
        
        // Frames of each movie occupy consecutive columns, in input row order. For example, movies
        // of 10 and 5 frames fill columns 0..9 and 10..14.
        FloatMatrix2D movie = movie_reader.getMatrix();
       
        //do the computation
        IntMatrix2D colors = color_table_reader.get_matrix();
        // colortable.length, the number of color rows, sets how many bins the values are split
        // into.
        int[][] colortable = colors.toArray();
        
        
        //discretise the values of the motion-energy-matrix according to number of colors
    	Discretiser disc = new Discretiser(movie, colortable.length, movie_reader.getMin(), movie_reader.getMax());
    	// getResult overwrites the matrix in place, so movie now holds bin indices. For example,
    	// with min 0, max 10 and 4 colors, the bins are [0,2.5), [2.5,5), [5,7.5) and [7.5,10]. A
    	// value of 6 lands in bin 2, and 10 falls into the last bin, 3.
    	movie = disc.getResult();
        
        //write result to wrapper
		MatrixToImage wrapper = new MatrixToImage(exec, inData[0], movie, width, height, colortable, movie_reader.getBlock_lengths(), movie_reader.getBlock_names(), new ImgPlusCellFactory(exec));
        
        // MatrixToImage has already closed its container, so its table is complete and becomes the
        // node's single output.
        return new BufferedDataTable[]{exec.createBufferedDataTable(wrapper.getContainer().getTable(), exec)};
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
    	
       
       // A null spec means the output columns are not declared before execute runs.
       return new DataTableSpec[]{null};
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	// Only the Count setting is persisted; the model keeps no other state between saves.
    	m_count.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	m_count.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// Runs before loadValidatedSettingsFrom applies the settings, so bad settings are rejected
    	// without changing m_count.
    	m_count.validateSettings(settings);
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
