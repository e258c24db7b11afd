/*
 * Filters an image series and its matching time series table with one filter configured by the
 * size and circularity settings, and returns the filtered images and the filtered time series.
 * Port 0 holds the images and port 1 the time series table; each is read into a Colt matrix. The
 * filter is built from both matrices and the image dimensions. Its changed image matrix is turned
 * back into an image table, and its row and column selections pick the time series values. No
 * state is kept between runs, and configure declares no output structure.
 */
package org.knime.neuro.misc.timeseriesfilter;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.io.File;
import java.io.IOException;

import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.DataContainer;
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
import org.knime.core.node.defaultnodesettings.SettingsModelDoubleBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * This is the model implementation of TimeseriesFilter.
 * 
 *
 * @param <T> Pixel Type of the image
 */
public class TimeseriesFilterNodeModel<T extends RealType< T > > extends NodeModel {
	
	/** NodeLogger for the node model. */
    private static final NodeLogger logger = NodeLogger.getLogger(TimeseriesFilterNodeModel.class);
    
    
    
    // 2 Setting Childs
    static final String CFGKEY_SIZE = "Size";
    /**
     * Used when no saved setting exists; the setting accepts any value from 1 up to
     * Integer.MAX_VALUE.
     */
    static final int DEFAULT_SIZE = 30;
    private final SettingsModelIntegerBounded size = 
    		new SettingsModelIntegerBounded(TimeseriesFilterNodeModel.CFGKEY_SIZE, TimeseriesFilterNodeModel.DEFAULT_SIZE, 1, Integer.MAX_VALUE );
    
    /**
     * Settings key under which the circularity value is saved and loaded; it must stay stable for
     * saved workflows to load.
     */
    static final String CFGKEY_CIRCULARITY = "Circularity";
    static final double DEFAULT_CIRCULARITY = 0.5;
    /**
     * Bounded to the closed range 0 to 1, so validateSettings rejects values outside it.
     */
    private final SettingsModelDoubleBounded circularity = 
    		new SettingsModelDoubleBounded(TimeseriesFilterNodeModel.CFGKEY_CIRCULARITY, TimeseriesFilterNodeModel.DEFAULT_CIRCULARITY, 0, 1);


    /**
     * Constructor for the node model.
     */
    protected TimeseriesFilterNodeModel() {
    
        // Two Input Ports and two Output Ports
        super(2, 2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    	
    	/*
    	 * Read in Matrix from Movie
    	 */
    	ReadData<T> reader = new ReadData<T>(inData[0]);
    	// The same matrix is passed to the filter constructor and then to change_map, and the
    	// result replaces it.
    	DoubleMatrix2D map = reader.getMatrix();
    	
    	int width = reader.getWidth();
    	int height = reader.getHeight();
    	int frames = reader.getFrames();
    	
    	
    	/*
    	 * Read in Time Series Matrix
    	 */
    	
    	ReadTable timeseries_reader = new ReadTable(inData[1]);
    	// Besides being filtered, this matrix fixes the shape of the second output, because the
    	// rebuilt matrix below copies its row and column counts.
    	DoubleMatrix2D timeseries = timeseries_reader.get_matrix();
    	
    	/*
    	 * The class TimeseriesFilter filters both the matrix and the timeseries
    	 */
    	TimeseriesFilter filter = new TimeseriesFilter(timeseries, map, height, width, size.getIntValue(), circularity.getDoubleValue() );
    	
    	
    	// Apply the filter to the map
    	map = filter.change_map(map);
    	
    	// Convert Matrix back to Image
    	MatrixToImage<T> writer1 = new MatrixToImage<T>(exec, map, width, height, frames, new ImgPlusCellFactory(exec));
    	
    	// Its table is copied into a buffered table only at the return statement.
    	DataContainer container1 = writer1.getContainer();
    	
    	
    	
    	/*
    	 * Filter in timeseries
    	 */
    	
    	// Pick relevant clusters
    	DoubleMatrix2D timeseries_filtered = timeseries.viewSelection(filter.getRows(), filter.getColumns());
    	
    	// Bring back into right order
    	timeseries = new DenseDoubleMatrix2D(timeseries.rows(), timeseries.columns());
    	
    	// The view above still refers to the original values, so replacing the variable with a
    	// zero matrix loses nothing. Column i of the selection goes to column i of the new matrix,
    	// and columns past the selection stay zero. Colt's assign needs equal sizes, so the row
    	// selection must have as many entries as the original has rows.
    	for ( int i = 0; i < timeseries_filtered.columns(); i++ ) {
    		timeseries.viewColumn(i).assign( timeseries_filtered.viewColumn(i) ) ;
    	}
    	
    	// Write Time Series to DataTable
    	BufferedDataTable out = write_to_table(exec, timeseries, filter.getColumns_corrected());
    	
    		
      
        // The first output is copied from the image container's table. The second is already a
        // buffered table made by write_to_table.
        return new BufferedDataTable[]{exec.createBufferedDataTable(container1.getTable(), exec), out};
    }
    
    /**
     * Writes DoubleMatrix2D to DataTable
     */
    private BufferedDataTable write_to_table( final ExecutionContext exec, DoubleMatrix2D matrix, int [] indices ) {
    	// One column spec per matrix column, named from the indices array where it has an entry.
    	DataColumnSpec [] allColSpecs = new DataColumnSpec[matrix.columns()];
    	
    	// Add each frame as column
    	for ( int i = 0; i < matrix.columns(); i++ ) {
    		// Assign corresponding component name to column
    		if ( i < indices.length ) {
    			// Example: with indices {5, 9} and four matrix columns, the names are "5", "9",
    			// "3" and "4". The last two come from the fallback below.
    			allColSpecs[i] = 
	                    new DataColumnSpecCreator("" + indices[i], DoubleCell.TYPE).createSpec();
    		}
    		// If there are more frames, simply number them
    		else {
    			// Fallback names are one-based positions, so column index 3 is named "4".
    			allColSpecs[i] = 
	                    new DataColumnSpecCreator("" + (i+1), DoubleCell.TYPE).createSpec();
    		} 		
    	}
    	
        // DataTableSpec rejects duplicate column names, so an index value must not equal a
        // fallback number.
        DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
        BufferedDataContainer container = exec.createDataContainer(outputSpec);
        
        // Add each position as row
        for ( int i = 0; i < matrix.rows(); i++ ) {
            // Row keys are zero-based positions, so the first matrix row gets the key "0".
            RowKey key = new RowKey(i+"");
            DoubleCell[] cells = new DoubleCell[matrix.columns()];
            
            for ( int j = 0; j < matrix.columns(); j++ ) {
             	// getQuick skips bounds checks; the loop limits keep i and j inside the matrix.
             	cells[j] = new DoubleCell(matrix.getQuick(i, j) );
            }
          
            DataRow row = new DefaultRow(key, cells);
            // Each row has exactly as many cells as the spec has columns, as the container
            // requires.
            container.addRowToTable(row);
        }      
        // once we are done, we close the container and return its table
        container.close();
        // The container is closed above, which it must be before getTable can return the table.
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
    	
        // With null specs the framework cannot know the output columns until execute has run.
        return new DataTableSpec[]{null, null};

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        
    	// Both settings write under their own keys, so the order of the two calls does not matter.
    	this.size.saveSettingsTo(settings);
		this.circularity.saveSettingsTo(settings);
    
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
    	// The framework calls this only after validateSettings has accepted the same settings.
    	this.size.loadSettingsFrom(settings);
		this.circularity.loadSettingsFrom(settings);
            
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
            
    	// Each call throws InvalidSettingsException if its key is missing or its value lies
    	// outside the bounds.
    	this.size.validateSettings(settings);
    	this.circularity.validateSettings(settings);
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
