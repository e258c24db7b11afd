/*
 * Turns a KNIME table into a dense double matrix and picks one of three layouts from the first
 * column's name. A name containing "width" marks a movie, whose first three column names carry
 * width, height and frame counts. A name containing "time series" takes the row and column counts
 * from the second and third column names. Any other table uses its own row and column counts. The
 * constructor fills the matrix and the size fields once, and the getters only read them, except
 * get_transposed_matrix, which swaps the stored counts.
 */
package org.knime.neuro.misc.applymetadata;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.node.BufferedDataTable;

public class ReadTable {
	
	/** Number of rows and columns in the data **/
	private int  number_of_rows 	= 0;
	/**
	 * The movie size stays 0 unless the first column name contains "width".
	 */
	private int  number_of_columns = 0;
	private int movie_width = 0;
	private int movie_height = 0;
	/**
	 * Set only on the movie path, so a time series table reports false.
	 */
	boolean is_movie = false;
	
	/** Datamatrix type **/
	private DoubleMatrix2D matrix;
	
	/** Export the column names **/
	private List<String> column_names = new ArrayList<String>();
	
	ReadTable(final BufferedDataTable data) {
	
		for (int i = 0; i < data.getDataTableSpec().getNumColumns(); i++)
			column_names.add(data.getDataTableSpec().getColumnSpec(i).getName().toString());
		
		// The "width" test runs before the "time series" test, so a name that contains both gets
		// read twice, and the time series result is the one kept.
		if (data.getDataTableSpec().getColumnSpec(0).getName().contains("width") 
				|| data.getDataTableSpec().getColumnSpec(0).getName().contains("time series")) {
			
			if (data.getDataTableSpec().getColumnSpec(0).getName().contains("width")) {
				this.matrix = read_data_matrix(data);
				this.is_movie = true;
			}
			
			if (data.getDataTableSpec().getColumnSpec(0).getName().contains("time series"))
				this.matrix = read_data_time_series(data);
				
		} else {
			
			this.matrix = import_from_FileReader(data);
		
		}
	} 
	
	/******************/
	/* Help Functions */
	/******************/
	
	public List<String> getColumn_names() { return column_names; }
	
	public int get_number_of_rows() { return number_of_rows; }
	
	public int get_number_of_columns() { return number_of_columns; }
		
	public DoubleMatrix2D get_matrix() { return matrix;	}
	
	/** Bonus Function: Flip dimensions of Matrix ***/
	public DoubleMatrix2D get_transposed_matrix() { 
		// The counts are swapped on every call, so two calls restore them; viewDice gives a
		// transposed view over the same data rather than a new matrix.
		int temp 				= this.number_of_columns; 
		this.number_of_columns 	= this.number_of_rows;
		this.number_of_rows		= temp;
		return matrix.viewDice();
	}
	
	/*******************/
	/* Get movie-Data  */
	/*******************/
	
	public int get_movie_width()  {	return this.movie_width; }
	public int get_movie_height() { return this.movie_height; }
	public boolean is_movie()     {	return this.is_movie; }
	
	
	/********/
	/* Read */
	/********/
	
	/* PATH 1: Read from the table */
	private DoubleMatrix2D import_from_FileReader(BufferedDataTable data) {
		// Here the sizes come from the table itself, not from column names.
		this.number_of_rows		= data.getRowCount();
		this.number_of_columns	= data.getDataTableSpec().getNumColumns();
				
		return read_time_series(data, this.number_of_rows, this.number_of_columns);
	}
	
	/* PATH 2: Movie data */
	private DoubleMatrix2D read_data_matrix(BufferedDataTable data) {
		/* Check basic Metadata */
		String w = data.getDataTableSpec().getColumnSpec(0).getName();
		String h = data.getDataTableSpec().getColumnSpec(1).getName();
		String f = data.getDataTableSpec().getColumnSpec(2).getName();
		
		// A name such as "width: 64" splits into "" and "64", so element 1 holds the number; a
		// name without the marker has no element 1, and reading it throws.
		String[] w_charray = w.split("width: ");
		String[] h_charray = h.split("height: ");
		String[] f_charray = f.split("frames: ");
		int width 	 = Integer.valueOf(w_charray[1].trim());
		int height 	 = Integer.valueOf(h_charray[1].trim());
		int frames 	 = Integer.valueOf(f_charray[1].trim());
			
		this.movie_width = width;
		this.movie_height= height;
		
		return read_flat_matrix(data, height, width, frames);
	}
	
	/* Read the data row by row */
	private DoubleMatrix2D read_flat_matrix(final BufferedDataTable data, final int height, final int width, final int frames) {
		/* Set up Matrix */
		this.number_of_rows		= height*width;
		// Each frame becomes one matrix column, and each pixel of the frame becomes one matrix
		// row.
		this.number_of_columns	= frames;
		
		/* Write Data into the Matrix */
		this.matrix = new DenseDoubleMatrix2D(number_of_rows, number_of_columns);
		Iterator data_iter = data.iterator();  
		int frame_count = 0,  row_count = 0;
		// Each table row holds one image row of width pixels, and height table rows make one
		// frame. Pixel j of image row r goes to matrix row r*width+j. With width 4 and height 3,
		// table row 6 starts frame 2 at image row 0, filling matrix rows 0 to 3 in column 2.
		while(data_iter.hasNext()) {
			DataRow current_row = (DataRow)data_iter.next();
			for (int j=0; j < width; ++j) 
				matrix.setQuick(row_count*width+j, frame_count, ((DoubleCell)current_row.getCell(j)).getDoubleValue());
			++row_count;
			if (row_count == height) {
				row_count = 0;
				++frame_count;
			}
		}
		
		return matrix;
		
	}
	
	/* PATH 3: Time series */
	private DoubleMatrix2D read_data_time_series(BufferedDataTable data) {
		/* Check basic Metadata */
	
		String g = data.getDataTableSpec().getColumnSpec(1).getName();
		// The split has no trailing space; the trim removes any that follows the marker.
		String[] g_charray = g.split("glomeruli:");
		this.number_of_rows	 = Integer.valueOf(g_charray[1].trim());
		
		String f = data.getDataTableSpec().getColumnSpec(2).getName();
		String[] f_charray = f.split("frames: ");
		this.number_of_columns	 = Integer.valueOf(f_charray[1].trim());
		
		return read_time_series(data, number_of_rows, number_of_columns);
	}
	
	
	
	/* Read the data row by row */
	private DoubleMatrix2D read_time_series(final BufferedDataTable data, final int glomeruli, final int timepoints) {
				
		/* Write Data into the Matrix */
		this.matrix = new DenseDoubleMatrix2D(glomeruli, timepoints);
		Iterator data_iter = data.iterator();  
		int row_count = 0;
		// The table may have at most glomeruli rows, and each row needs at least timepoints
		// DoubleCell or IntCell columns.
		while(data_iter.hasNext()) {
			DataRow current_row = (DataRow)data_iter.next();
			// An IntCell is widened to double, and any other cell is cast to DoubleCell.
			for (int j=0; j < timepoints; ++j) 
				matrix.setQuick(row_count, j, current_row.getCell(j) instanceof IntCell ? ((IntCell)current_row.getCell(j)).getIntValue()
						: ((DoubleCell)current_row.getCell(j)).getDoubleValue());
			++row_count;
		}
		
		return matrix;
		
	}
	
}
