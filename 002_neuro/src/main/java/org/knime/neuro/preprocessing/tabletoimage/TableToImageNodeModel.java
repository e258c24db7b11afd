/*
 * Reads the input table one frame at a time and assembles all frames into a single
 * three-dimensional float image, which becomes the node's only output row. ReadTableIncremental
 * takes the image size and frame count from the column names, and IncrementalWriter allocates the
 * full image up front. Each frame the reader returns is copied into the next Z slice. Once the
 * loop has finished, the writer's container is turned into the output table. The node keeps no
 * settings or internal state.
 */
package org.knime.neuro.preprocessing.tabletoimage;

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
 * This is the model implementation of a node which reads a dataTable frame by frame and outputs the movie as a datatable with one image
 *  
 *
 * @param <T>
 */
public class TableToImageNodeModel<T extends RealType<T>> extends NodeModel {
    
    /** the logger instance. */
    private static final NodeLogger logger = NodeLogger.getLogger(
            TableToImageNodeModel.class);
    
    /** the settings key for the count setting. */
    static final String CFGKEY_COUNT = "Count";

    /** initial default count value. */
    static final int DEFAULT_COUNT = 100;

    /**
     * Constructor for the node model.
     */
    protected TableToImageNodeModel() {
    
        // One input port and one output port.
        super(1, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    	
    	// The first three column names must contain "width: ", "height: " and "frames: " followed
    	// by integers, or parsing fails here.
    	ReadTableIncremental ireader = new ReadTableIncremental(inData[0]);
    	int frames = ireader.getFrames();
    	IncrementalWriter iwriter = new IncrementalWriter(ireader.getWidth(),ireader.getHeight(),frames,new ImgPlusCellFactory(exec),exec);
    	// Each getNext consumes height table rows, so the input needs at least frames times height
    	// rows.
    	while (ireader.hasNext()){
    		iwriter.write_image(ireader.getNext());
    		// Fraction of frames done; after frame 25 of 100 this is 0.25.
    		exec.setProgress((float) ireader.get_frame_count() / (float) frames);
    	}
    	
        BufferedDataTable[] t = null;
		try {
			// getContainer adds the movie row and closes the container, so it is called exactly
			// once and only after every frame has been written.
			t = new BufferedDataTable[]{exec.createBufferedDataTable(iwriter.getContainer().getTable(), exec)};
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
        
        // A single null spec, since the output spec is only known after execute has run.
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
