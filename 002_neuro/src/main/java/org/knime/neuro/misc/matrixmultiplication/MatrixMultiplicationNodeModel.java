/*
 * Multiplies an image stack by a numeric table and emits the result as a new image stack. execute
 * reads the first port's images into a pixel-by-frame matrix through ReadData and reads the second
 * port through ReadTable. It multiplies the first matrix by the transpose of the second, then
 * hands the product, with the input's width and height, to MatrixToImage, which fills a one-row
 * output table. The node keeps no settings or internal state, so the settings and internals
 * methods have nothing to do.
 */
package org.knime.neuro.misc.matrixmultiplication;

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
 * This is the model implementation of MatrixMultiplication.
 */
public class MatrixMultiplicationNodeModel<T extends RealType<T>> extends NodeModel {
    
    // the logger instance
    private static final NodeLogger logger = NodeLogger
            .getLogger(MatrixMultiplicationNodeModel.class);
        
	/**
     * Constructor for the node model.
     */
    protected MatrixMultiplicationNodeModel() {
        // Two input ports (images first, then the table) and one output port.
        super(2, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

    	//read in the matrix data and store it in reader1 as class ReadData<T>
        ReadData<T> reader1 = new ReadData<T>(inData[0]);
        ReadTable reader2 = new ReadTable(inData[1]);
        
        FloatMatrix2D matrix1, matrix2;
        matrix1 = reader1.getMatrix();
        matrix2 = reader2.get_matrix();
        
        // calulate the result
        MatrixMultiplication mm = new MatrixMultiplication(matrix1, matrix2.viewDice());
        // The table matrix enters transposed, so its column count must equal the total input frame
        // count; e.g. 64x64 pixels over 100 frames give a 4096x100 matrix, a 5x100 table becomes
        // 100x5, and the product is 4096x5.
        FloatMatrix2D result = mm.getResult();
        
        // set the output parameters
        int width = reader1.getWidth();
        int height = reader1.getHeight();
        // Each product column becomes one output frame, so the output has as many frames as the
        // table has rows.
        int frames = result.columns();
        
        // write the result as ImgPlusCell to container
        MatrixToImage<T> writer = new MatrixToImage<T>(exec, result, width, height, frames, (new ImgPlusCellFactory(exec)));
        return new BufferedDataTable[]{exec.createBufferedDataTable(writer.getContainer().getTable(), exec)};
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
        // The output spec is left null, so downstream nodes learn it only after execution.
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
