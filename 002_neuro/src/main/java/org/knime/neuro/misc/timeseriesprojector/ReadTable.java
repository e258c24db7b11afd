/*
 * Reads a table into a Colt matrix in one of three layouts, chosen by the first column's name. If
 * the name contains "width", the table is a flattened movie, and the first three column names
 * carry its width, height and frame count. If it contains "time series", the second and third
 * column names carry the row and column counts. Otherwise, every row and column is read as it is.
 * The row and column counts are kept in fields next to the matrix.
 */
package org.knime.neuro.misc.timeseriesprojector;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.util.Iterator;

import org.knime.core.data.DataRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.node.BufferedDataTable;

public class ReadTable {
	
	private int number_of_rows = 0;
	private int number_of_columns = 0;
	
	private int movie_width = 0;
	private int movie_height = 0;
	
	boolean is_movie = false;
	
	private DoubleMatrix2D matrix;
	
	ReadTable( BufferedDataTable data) {
		
		// If the first column name contains both "width" and "time series", both branches below
		// run, and the time series result replaces the movie matrix.
		if ( data.getDataTableSpec().getColumnSpec(0).getName().contains("width") || 
				data.getDataTableSpec().getColumnSpec(0).getName().contains("time series") ) {
			
			if ( data.getDataTableSpec().getColumnSpec(0).getName().contains("width") ) {
				matrix = read_data_matrix( data );
				is_movie = true;
			}
			if ( data.getDataTableSpec().getColumnSpec(0).getName().contains("time series") ) {
				matrix = read_data_time_series( data );
			}	
		}
		// Filereader Case
		else {
			// Any other first column name takes the whole table as it is, one matrix row per table
			// row.
			matrix = import_from_FileReader(data);
		}
	}
	
	public int get_number_of_rows() {
		return number_of_rows;
	}
	
	public int get_number_of_columns() {
		return number_of_columns;
	}
	
	public DoubleMatrix2D get_matrix() {
		return matrix;
	}

	/**
	 * Each call swaps the stored counts, while the returned view is always the transpose of the
	 * original matrix. It should therefore be called only once, or the counts stop matching.
	 */
	public DoubleMatrix2D get_transposed_matrix() {
		int temp = number_of_columns;
		number_of_columns = number_of_rows;
		number_of_rows = temp;
		
		return matrix.viewDice();
	}
	
	public int get_movie_width() {
		return movie_width;
	}
	
	public int get_movie_height() {
		return movie_height;
	}
	
	public boolean is_movie() {
		return is_movie;
	}
	
	/**
	 * Every column is read, so every cell must be an IntCell or a DoubleCell.
	 */
	private DoubleMatrix2D import_from_FileReader( BufferedDataTable data ) {
		number_of_rows = data.getRowCount();
		number_of_columns = data.getDataTableSpec().getNumColumns();
		
		return read_time_series( data, number_of_rows, number_of_columns );
	}
	
	/*
	 * Reads movie when the column names carry its width, height and frames
	 */
	private DoubleMatrix2D read_data_matrix( BufferedDataTable data ) {

		String w = data.getDataTableSpec().getColumnSpec(0).getName();
        String h = data.getDataTableSpec().getColumnSpec(1).getName();
        String f = data.getDataTableSpec().getColumnSpec(2).getName();

        // Example: a column named "width: 64" splits into "" and " 64" (shown as "64"), and the
        // second part is parsed. If the marker is missing, index 1 does not exist and an exception
        // is thrown.
        String [] w_charray = w.split("width: ");
    	String [] h_charray = h.split("height: ");
    	String [] f_charray = f.split("frames: ");
        
    	int width = Integer.valueOf(w_charray[1].trim());
        int height = Integer.valueOf(h_charray[1].trim());
        int frames = Integer.valueOf(f_charray[1].trim());
        
        movie_width = width;
        movie_height = height;
        
        // The parsed width and height are kept for the getters. The frame count is used only to
        // size the matrix.
        return read_flat_matrix(data, height, width, frames);
	}
	
	
	/*
	 * Reads flattened movie -> e.g. neural data matrix
	 */
	private DoubleMatrix2D read_flat_matrix( BufferedDataTable data, int height, int width, int frames ) {
		
		// One matrix row per pixel and one column per frame.
		number_of_rows = height * width;
		number_of_columns = frames;
		
		matrix = new DenseDoubleMatrix2D(number_of_rows,number_of_columns);
		
		// Read time series data
        Iterator data_iter = data.iterator();
        DataRow current_row;

        int row_count = 0;
        int frame_count = 0;
          
        while ( data_iter.hasNext() ) {  
            current_row = (DataRow)data_iter.next();
              
            for ( int j = 0; j < width; j++ ) {
            	matrix.setQuick( row_count*width+j, frame_count, ((DoubleCell)current_row.getCell(j)).getDoubleValue() );    	
            }
            
            row_count ++;
            
            // After height lines, the next frame starts, so the table needs height times frames
            // rows.
            if ( row_count == height ) {
            	row_count = 0;
            	frame_count ++;
            }
        }
		
		return matrix;
	}
	
	
	private DoubleMatrix2D read_data_time_series( BufferedDataTable data ) {
		
		String g = data.getDataTableSpec().getColumnSpec(1).getName();
        
        // The split marker has no trailing space; trim removes any space after the colon.
        String [] g_charray = g.split("glomeruli:");
        
        // The glomeruli count becomes the number of matrix rows, so the table must have exactly
        // that many rows.
        number_of_rows = Integer.valueOf(g_charray[1].trim()); 
        
		String f = data.getDataTableSpec().getColumnSpec(2).getName();
        String [] f_charray = f.split("frames: ");
        
        number_of_columns = Integer.valueOf(f_charray[1].trim());
        
        return read_time_series( data, number_of_rows, number_of_columns );
	}
	
	private DoubleMatrix2D read_time_series( BufferedDataTable data, int glomeruli, int timepoints ) {
		
		matrix = new DenseDoubleMatrix2D(glomeruli,timepoints);
		
        Iterator data_iter = data.iterator();
        DataRow current_row;

        int row_count = 0;
          
        while ( data_iter.hasNext() ) {  
            current_row = (DataRow)data_iter.next();
              
            for ( int j = 0; j < timepoints; j++ ) {
            	// IntCell values are widened to double, and any other cell is cast to DoubleCell.
            	matrix.setQuick( row_count, j, current_row.getCell(j) instanceof IntCell ? ((IntCell)current_row.getCell(j)).getIntValue()
            			: ((DoubleCell)current_row.getCell(j)).getDoubleValue() );    	
            }
            
            // Table rows fill matrix rows in order. A table longer than the matrix row count would
            // index past its end.
            row_count ++;
        }
		
		return matrix;
	}
	
}
