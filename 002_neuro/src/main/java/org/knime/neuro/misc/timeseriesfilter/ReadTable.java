package org.knime.neuro.misc.timeseriesfilter;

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
	
	ReadTable(BufferedDataTable data) {
		
		
		// The first column's name picks the layout. A name with "width" means a movie with one
		// image row per table row. A name with "time series" means one series per row. Anything
		// else is read as a plain table.
		if (data.getDataTableSpec().getColumnSpec(0).getName().contains("width") || 
				data.getDataTableSpec().getColumnSpec(0).getName().contains("time series")) {
			if (data.getDataTableSpec().getColumnSpec(0).getName().contains("width")) {
				this.matrix = read_data_matrix(data);
				this.is_movie = true;
			}
			if (data.getDataTableSpec().getColumnSpec(0).getName().contains("time series")) {
				this.matrix = read_data_time_series(data);
			}
		} else {
			this.matrix = import_from_FileReader(data);
		}
	}
	
	public int get_number_of_rows() {
		return this.number_of_rows;
	}
	public int get_number_of_columns() {
		return this.number_of_columns;
	}
	public DoubleMatrix2D get_matrix() {
		return this.matrix;
	}
	
	/**
	 * Each call swaps the stored row and column counts. The returned view is the dice of the
	 * stored matrix, and the stored matrix itself is not changed.
	 */
	public DoubleMatrix2D get_transposed_matrix() {
		int temp = this.number_of_columns;
		this.number_of_columns = this.number_of_rows;
		this.number_of_rows = temp;
		return this.matrix.viewDice();
	}
	
	public int get_movie_width() {
		return this.movie_width;
	}
	public int get_movie_height() {
		return this.movie_height;
	}
	
	public boolean is_movie() {
		return this.is_movie;
	}
	
	/**
	 * 
	 * @param data the input datatable from the File Reader Node in Knime
	 * @return returns the datatable read in as a matrix
	 */
	private DoubleMatrix2D import_from_FileReader(BufferedDataTable data) {
		
		this.number_of_rows = data.getRowCount();
		this.number_of_columns = data.getDataTableSpec().getNumColumns();
		
		return read_time_series(data, this.number_of_rows, this.number_of_columns);
	}
	
	
	/**
	 * 
	 * @param data the input datatable holding an image, one image row per table row
	 * @return returns the Image read in as a matrix
	 */

	private DoubleMatrix2D read_data_matrix(BufferedDataTable data) {
		
		// load data as matrix, output is a time-series matrix, rows are voxel reads, columns are time points
		
		// get dimensions of image, the column names contain the width, height and frames
	    String w = data.getDataTableSpec().getColumnSpec(0).getName();
	    // Column names are expected as "width: N", "height: N" and "frames: N". A missing label
	    // leaves no second split part and throws, and a non-integer throws NumberFormatException.
	    String h = data.getDataTableSpec().getColumnSpec(1).getName();
	    String f = data.getDataTableSpec().getColumnSpec(2).getName();
	    
	    // read out width, height and frame numbers from the strings

	    String[] w_charray = w.split("width: ");
	   
	    String[] h_charray = h.split("height: ");
	    
	    String[] f_charray = f.split("frames: ");
	    
	    int width =  Integer.valueOf(w_charray[1].trim());
	    int height =  Integer.valueOf(h_charray[1].trim());
	    int frames =  Integer.valueOf(f_charray[1].trim());
	  
	    this.movie_width = width;
	    this.movie_height = height;
	    
	    
		// read in the files
		return read_flat_matrix(data, height, width, frames);

		
	}
	
	/**
	 * Every table row is one image row of width DoubleCells, and height consecutive rows make one
	 * frame. With width 4 and height 3, table row 5 is row 2 of frame 1 and fills matrix rows 8 to
	 * 11 of column 1.
	 */
	private DoubleMatrix2D read_flat_matrix(BufferedDataTable data, int height, int width, int frames) {
		
		this.number_of_rows = height*width;
		this.number_of_columns = frames;
		this.matrix = new DenseDoubleMatrix2D(this.number_of_rows, this.number_of_columns);
		Iterator data_iter = data.iterator();
		
		int row_count = 0;
		int frame_count = 0;
		
		//read all the stacks back in and put them into the matrix
		while (data_iter.hasNext()) {
			DataRow current_row = (DataRow) data_iter.next();
			// read in row and put in matrix, repeat!
			int j = 0; // initialize counter
			while ((j< width)) {
				this.matrix.setQuick(row_count*width+j, 	frame_count,((DoubleCell)current_row.getCell(j)).getDoubleValue());
				j = j+1;
			}
			row_count++;
			if ((row_count == height)) {
				row_count = 0; frame_count++;
			}
		}
		
		return this.matrix;
	}
	
	private DoubleMatrix2D read_data_time_series(BufferedDataTable data) {
		
		 String g = data.getDataTableSpec().getColumnSpec(1).getName();
		 // The text after "glomeruli:" is trimmed, so a space after the colon is optional.
		 String[] g_charray = g.split("glomeruli:");
		 this.number_of_rows = Integer.valueOf(g_charray[1].trim());
		 
		 String f = data.getDataTableSpec().getColumnSpec(2).getName();
		 String[] f_charray = f.split("frames: ");
		 this.number_of_columns = Integer.valueOf(f_charray[1].trim());
		 
		return read_time_series(data, this.number_of_rows, this.number_of_columns);
	}
	 
	/**
	 * Each table row is one series, and its first timepoints cells become one matrix row.
	 */
	private DoubleMatrix2D read_time_series(BufferedDataTable data, int glomeruli, int timepoints) {
		// iterate over rows of the table
		
		this.matrix = new DenseDoubleMatrix2D(glomeruli, timepoints);
		
		Iterator data_iter = data.iterator();
		
		int row_count = 0;
		//read all the rows back in and put them into the matrix
		
		while (data_iter.hasNext()) {
			DataRow current_row = (DataRow) data_iter.next();
			// read in row and put in matrix, repeat!
			int j = 0; // initialize counter
			while ((j< timepoints)) {
				// Each cell is read by its own type, so int and double columns may be mixed.
				if (current_row.getCell(j) instanceof IntCell) {
					this.matrix.setQuick(row_count, 	j,((IntCell)current_row.getCell(j)).getIntValue());
				}else{
					this.matrix.setQuick(row_count, 	j,((DoubleCell)current_row.getCell(j)).getDoubleValue());
				}
				j = j+1;
			}
				row_count++;
		}
		
		return this.matrix;
	}
	
}
