/*
 * Joins a table of time series with a table of images and metadata into one wide table, with one
 * row per block and per series column. ReadTable turns the first input into a matrix whose rows
 * are time points and whose columns are series. GetMetaData reads the image size, frame count and
 * remaining cell texts from each row of the second input. execute checks that the frame counts sum
 * to the number of time points, then walks the blocks in order, cutting each block's run of rows
 * out of the matrix at a running offset. Every row carries four descriptive strings, the metadata
 * texts, and frame values zero-padded to the longest block.
 */
package org.knime.neuro.misc.applymetadata;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.StringCell;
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
 * This is the model implementation of ApplyMetaData.
 * Put images and meta data (time series after PCA) together for further annotation processing
 *
 */
public class ApplyMetaDataNodeModel extends NodeModel {

    // the logger
    private static final NodeLogger logger =
            NodeLogger.getLogger(ApplyMetaDataNodeModel.class);

    /**
     * Constructor for the node model.
     */
    protected ApplyMetaDataNodeModel() {
        // Two inputs: the time series table first, the image metadata table second; one output.
        super(2, 1);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        // This count includes the image column, which is why one is subtracted from it below.
        int number_of_columns = inData[1].getSpec().getNumColumns();

        //get time series data
        ReadTable reader = new ReadTable(inData[0]);
        DoubleMatrix2D timeseries = reader.get_matrix();
        List<String> column_names = reader.getColumn_names();

        //get meta data
        GetMetaData gmd = new GetMetaData(inData[1]);
        List<Integer> block_lengths = gmd.getBlock_lengths();
        gmd.getBlock_names();
        List<Integer> widths = gmd.getWidths();
        List<Integer> heights = gmd.getHeights();
        
        
        // length becomes the longest block and sum the total frame count; e.g. blocks of 100 and
        // 80 frames give length 100 and sum 180.
        int length = Integer.MIN_VALUE;
        int sum = 0;
        for (int b = 0; b < block_lengths.size(); b++) {
        	if (block_lengths.get(b) > length) {
        		length = block_lengths.get(b);
        	}
        	sum += block_lengths.get(b);
        }
        
    		
    	// The name of the metadata table's first column, written into every output row as the file
    	// column.
    	String name = gmd.getName();
        // Each matrix row must belong to exactly one block frame, so the row count must equal the
        // summed block lengths, 180 in the example above.
        if (timeseries.rows() != sum) {     	
            throw new Exception ("Movie and time series do not match. Different number of time points. If you have used the ImageExtractor node, this could be the problem...");
        } 
    	
        
        
        List<List<String>> CompactRIO = gmd.getCompactRIO();


        // Four fixed columns plus one per metadata column after the image; e.g. a metadata table
        // with 3 columns gives 6 info columns, with 4 and 5 taken from metadata.
        int info_columns = 4 + number_of_columns - 1;

        // create V matrix output table spec
        final DataColumnSpec[] allColSpecs =
                new DataColumnSpec[length+info_columns];

        
        allColSpecs[0] = new DataColumnSpecCreator("Response Unit", StringCell.TYPE).createSpec();
        allColSpecs[1] = new DataColumnSpecCreator("VWS_File", StringCell.TYPE).createSpec();
        allColSpecs[2] = new DataColumnSpecCreator("VWS_Frames", StringCell.TYPE).createSpec();
        allColSpecs[3] = new DataColumnSpecCreator("VWS_Dimensions", StringCell.TYPE).createSpec();
       
        // Output column i takes its name from metadata column i-3, so column 4 maps to metadata
        // column 1, the first after the image; names lacking VWS in any letter case get the
        // MetaData_ prefix.
        for (int i = 4; i < info_columns; i++) {
            String prefix = "";
            if (!inData[1].getSpec().getColumnSpec(i-3).getName().toUpperCase().contains("VWS")) {
                prefix = "MetaData_";
            }
            allColSpecs[i] = new DataColumnSpecCreator(prefix + inData[1].getSpec().getColumnSpec(i-3).getName(), StringCell.TYPE).createSpec();
        }

        // One double column per frame of the longest block, named frame0 up to frame(length-1).
        for (int i = info_columns; i < length+info_columns; i++) {
            allColSpecs[i] = new DataColumnSpecCreator("frame" + (i - info_columns), DoubleCell.TYPE)
                    .createSpec();
        }



        final DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
        final BufferedDataContainer container = exec.createDataContainer(
                outputSpec);
        // Start row of the current block in the time series; it advances by that block's length
        // once all of the block's rows are written.
        int offset = 0;
        // Rows are emitted block by block and, within a block, one per time series column, so keys
        // run "0, 0", "0, 1" and so on.
        for (int b = 0; b < block_lengths.size(); b++) {
        	for (int i = 0; i < timeseries.columns(); i++) {

        		final RowKey key = new RowKey(b + ", " + i);

        		final DataCell[] cells = new DataCell[length+info_columns];        		
        		cells[1] = new StringCell(name);

        		// The unit label is the series column name when it parses as an integer, e.g. "7".
        		// Otherwise, or when there are fewer names than columns, it falls back to the
        		// one-based index i+1.
        		int glom_number = i+1;
        		if (i < column_names.size()) {
        			try {
        				glom_number = Integer.valueOf(column_names.get(i));
        			} catch (Exception e) {}
        		}

        		cells[0] = new StringCell(String.valueOf(glom_number));

        		// The frame count and the size in width x height both come from the same metadata
        		// row b.
        		cells[2] = new StringCell(String.valueOf(block_lengths.get(b)));
        		cells[3] = new StringCell(String.valueOf(widths.get(b) + " x " + heights.get(b)));

        		// Metadata texts are copied in column order from this block's own metadata row.
        		for (int j = 0; j <number_of_columns-1; j++) {
        			cells[4+j] = new StringCell(CompactRIO.get(b).get(j));
        		}

        		// pad shorter blocks with zeros
        		for (int j = 0; j < length; j++) {
                    cells[j + info_columns] = new DoubleCell(0);
                }

        		// This block's frames come from rows offset to offset plus its length minus 1.
        		// With blocks of 100 and 80, block 1 reads rows 100 to 179 and its frames 80 to 99
        		// keep the zeros set above.
        		for (int j = 0; j < block_lengths.get(b); j++) {
        			cells[j + info_columns] = new DoubleCell(timeseries.getQuick(offset + j, i));
        		}


        		final DataRow row = new DefaultRow(key, cells);
        		container.addRowToTable(row);

        	}      
        	offset += block_lengths.get(b);
        }

        // The container must be closed before its table can be taken.
        container.close();
        final BufferedDataTable out = container.getTable();

        return new BufferedDataTable[] { out };    

    }


    /**
     * Copies a matrix into a table with one double column per matrix column, named from 1, and one
     * row per matrix row keyed from 0.
     */
    private BufferedDataTable write_to_table(final ExecutionContext exec,
            final DoubleMatrix2D matrix) {
        // create V matrix output table spec
        final DataColumnSpec[] allColSpecs =
                new DataColumnSpec[matrix.columns()];
        for (int i = 0; i < matrix.columns(); i++) {


            allColSpecs[i] = new DataColumnSpecCreator(
                    new StringBuilder().append(i + 1).toString(),
                    DoubleCell.TYPE).createSpec();
        }

        final DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
        final BufferedDataContainer container = exec.createDataContainer(
                outputSpec);
        for (int i = 0; i < matrix.rows(); i++) {
            final RowKey key = new RowKey("" + i);

            final DoubleCell[] cells = new DoubleCell[matrix.columns()];
            for (int j = 0; j < matrix.columns(); j++) {
                cells[j] = new DoubleCell(matrix.getQuick(i, j));
            }

            final DataRow row = new DefaultRow(key, cells);
            container.addRowToTable(row);

        }

        container.close();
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

        // A null spec leaves the output layout unknown until execute, since the frame columns
        // depend on the data.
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
    }

}
