package org.knime.neuro.misc.backproject;

import cern.colt.matrix.tfloat.FloatMatrix2D;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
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

/**
 * Node model of the "BackProject" node.
 * 
 *
 */
public class BackProjectNodeModel<T extends RealType<T>> extends NodeModel {

    // the logger instance
    private static final NodeLogger logger = NodeLogger
            .getLogger(BackProjectNodeModel.class);

    /**
     * Constructor for the node model.
     */
    protected BackProjectNodeModel() {

        //Filter, Timeseries
        super(2, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

    	// Port 0 holds the filter images and port 1 holds the time series images. Each becomes a
    	// pixels x frames matrix.
    	ReadData<T> reader1 = new ReadData<T>(inData[0]);
    	ReadData<T> reader2 = new ReadData<T>(inData[1]);
    	FloatMatrix2D matrix1 = reader1.getMatrix();
    	FloatMatrix2D matrix2 = reader2.getMatrix();
    	
    	// The result is time series frames x filter frames.
    	BackProject bp = new BackProject(matrix1, matrix2, exec);
    	
    	FloatMatrix2D timeseries = bp.getC();
    	
    	// Output columns are named after the row keys of the filter table, one frame per row.
    	BufferedDataTable out = write_to_table(exec, timeseries, reader1.getRownames());
    	
    	return new BufferedDataTable[]{out};
    }

    /**
     * Write to KNIME datatable
     */
    private BufferedDataTable write_to_table(final ExecutionContext exec, final FloatMatrix2D matrix, final List<String> rownames) {
        //Write Data to the output datatable
        DataColumnSpec[] allColSpecs = new DataColumnSpec[matrix.columns()];
        // Column i takes the i-th filter row key when every filter row holds one frame; otherwise
        // columns are named by their 1-based index, for example "3".
        for (int i = 0; i < matrix.columns(); i++) {
            String name = "" + (i + 1);
            if (rownames.size() == matrix.columns())
                name = rownames.get(i);
        	
            allColSpecs[i] = 
                    new DataColumnSpecCreator(name, DoubleCell.TYPE).createSpec();
        }
        
        DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
        BufferedDataContainer container = exec.createDataContainer(outputSpec);
        
        // loop rows
        for (int i = 0; i < matrix.rows(); i++) {
            // One output row per time series frame, keyed "0", "1" and so on.
            RowKey key = new RowKey("" + i);
            DoubleCell[] cells = new DoubleCell[matrix.columns()];
            
            // loop columns
            for (int j = 0; j < matrix.columns(); j++) {
                cells[j] = new DoubleCell(matrix.getQuick(i, j));   
            }
            
            DataRow row = new DefaultRow(key, cells);
            container.addRowToTable(row);
        }

        // The container must be closed before getTable() can return the table.
        container.close();
        return container.getTable();
    	
    	
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // TODO Code executed on reset.
        // Models build during execute are cleared here.
        // Also data handled in load/saveInternals will be erased here.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
    	
    	// TODO: Maybe check dimensions of inputs to be equal for example

        // the output spec is only known after execution
        return new DataTableSpec[]{null};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // TODO save user settings to the config object.
        

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
            
        // TODO load (valid) settings from the config object.
        // It can be safely assumed that the settings are valided by the 
        // method below.
        

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
                
        // TODO check if the settings could be applied to our model
        // e.g. if the count is in a certain range (which is ensured by the
        // SettingsModel).
        // Do not actually set any values of any member variables.

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        
        // TODO load internal data. 
        // Everything handed to output ports is loaded automatically (data
        // returned by the execute method, models loaded in loadModelContent,
        // and user settings set through loadSettingsFrom - is all taken care 
        // of). Load here only the other internals that need to be restored
        // (e.g. data used by the views).

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
       
        // TODO save internal models. 
        // Everything written to output ports is saved automatically (data
        // returned by the execute method, models saved in the saveModelContent,
        // and user settings saved through saveSettingsTo - is all taken care 
        // of). Save here only the other internals that need to be preserved
        // (e.g. data used by the views).

    }

}
