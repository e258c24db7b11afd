/*
 * Runs the SplitMovie node. The first input port carries images that together form one movie. The
 * second carries a table whose first-column images and row keys define how to cut that movie.
 * ReadData turns port 0 into a pixel-by-frame matrix, and GetMetaData reads each port 1 row's
 * third-dimension length and key. MatrixToImage then cuts the matrix into blocks of those lengths,
 * writing one image per port 1 row along with that row's other cells. The node keeps no settings
 * or internals.
 */
package org.knime.neuro.movie.splitmovie;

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
 * Node model of the "SplitMovie" node.
 * 
 *
 */
public class SplitMovieNodeModel<T extends RealType<T>> extends NodeModel {

    private static final NodeLogger logger =
            NodeLogger.getLogger(SplitMovieNodeModel.class);

    /**
     * Constructor for the node model.
     */
    protected SplitMovieNodeModel() {

        // two incoming ports and one outgoing port
        super(2, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

           // The movie's width and height come from the last row of port 0. Port 1 blocks are
           // filled from its frames in order, so their lengths must not add up to more than its
           // total frame count.
           ReadData<T> reader1 = new ReadData<T>(inData[0]);
   
           //read out the needed block data
           GetMetaData gmd = new GetMetaData<T>(inData[1]);
           
           int width = reader1.getWidth();
           int height = reader1.getHeight();

           //write the movie
           
           MatrixToImage<T> writer =
                   new MatrixToImage<T>(exec, inData[1], reader1.getMatrix(), width,
                           height, gmd.getBlock_lengths(), gmd.getBlock_names(),
                           new ImgPlusCellFactory(exec));     
               
        // MatrixToImage has already closed its container, so its table can be turned into the
        // node's output directly.
        return new BufferedDataTable[]{exec.createBufferedDataTable(writer
                .getContainer().getTable(), exec)};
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

        // A null spec leaves the output columns unknown until execute, where they are copied from
        // port 1.
        return new DataTableSpec[]{null};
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
