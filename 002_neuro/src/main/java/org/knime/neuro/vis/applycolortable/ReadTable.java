package org.knime.neuro.vis.applycolortable;

import cern.colt.matrix.tint.IntMatrix2D;
import cern.colt.matrix.tint.impl.DenseIntMatrix2D;

import java.util.Iterator;

import org.knime.core.data.DataRow;
import org.knime.core.data.def.IntCell;
import org.knime.core.node.BufferedDataTable;

/**
 * Reads a table of integer values into an {@link IntMatrix2D}.
 *
 */
public class ReadTable {

private int number_of_rows = 0;
private int number_of_columns = 0;
private int movie_width = 0;
private int movie_height = 0;
boolean is_movie = false;
 
private IntMatrix2D matrix;
	
	/**
	 * The format is chosen from the name of the first column. If the name contains both "width"
	 * and "time series", both branches run, the time series matrix is kept, and is_movie stays
	 * true.
	 */
	ReadTable(BufferedDataTable data)
	{
		//check if it is motion energies coming from MovieExpression Node or preprocessed correlation values
		if(data.getDataTableSpec().getColumnSpec(0).getName().contains("width") || data.getDataTableSpec().getColumnSpec(0).getName().contains("time series")){
			
			//read row for row and create matrix
			if(data.getDataTableSpec().getColumnSpec(0).getName().contains("width"))
			{
				matrix = read_data_matrix(data);
				is_movie = true;
			}
					
			if(data.getDataTableSpec().getColumnSpec(0).getName().contains("time series"))
			{
				
				matrix = read_data_time_series(data);
			}
		
		}
		else{
			//plain table: every row becomes a row of the matrix
			matrix = import_from_FileReader(data);
		}
	
	}

	
	/**
	 * @return number of rows of the matrix
	 */
	public int get_number_of_rows(){
		return this.number_of_rows;
	}

	/**
	 * @return number of columns of the matrix
	 */
	public int get_number_of_columns(){
		return this.number_of_columns;
	}

	/**
	 * @return {@link IntMatrix2D} that includes the data read from the table
	 */
	public IntMatrix2D get_matrix(){
		return this.matrix;
	}
	
	/**
	 * @return Transposed {@link IntMatrix2D} that includes the data read from the table
	 */
	public IntMatrix2D get_transposed_matrix(){
		// Swaps the stored counts on every call while the matrix field stays untransposed, so the
		// counts match the last view returned. viewDice shares data with matrix.
		int temp = number_of_columns;
		number_of_columns = number_of_rows;
		number_of_rows = temp;
		return matrix.viewDice();
	}
	
	/**
	 * @return motion-energy-movie-width
	 */
	public int get_movie_width(){
		return this.movie_width;
	}
	
	/**
	 * @return motion-energy-movie-height
	 */
	public int get_movie_height(){
		return this.movie_height;
	}
	
	/**
	 * @return TRUE if the data was read as a movie, FALSE otherwise
	 */
	public boolean is_movie(){
		return this.is_movie;
	}

	/**
	 * 
	 * @param data table whose cells are read
	 * @return {@link IntMatrix2D} with one matrix row per table row
	 */
	private IntMatrix2D import_from_FileReader(BufferedDataTable data){
		//get the number of rows
		number_of_rows = data.getRowCount();
		
		//get the number of columns
		number_of_columns = data.getDataTableSpec().getNumColumns();
		
		//read the rows into the matrix
		return read_time_series(data, number_of_rows, number_of_columns);
	}
	
	/**
	 * movie_width and movie_height are set only on this path and stay 0 otherwise.
	 */
	private IntMatrix2D read_data_matrix(BufferedDataTable data){
		
		//collect the width, height and number of frames
		String w = data.getDataTableSpec().getColumnSpec(0).getName();
		// The header names are expected to look like "width: 64", "height: 48" and "frames: 100".
		// A missing label throws ArrayIndexOutOfBounds, and text that is not a number throws
		// NumberFormatException.
		String h = data.getDataTableSpec().getColumnSpec(1).getName();
		String f = data.getDataTableSpec().getColumnSpec(2).getName();
		
		//split strings so that only the numbers are left over
		String[] w_charray = w.split("width: ");
		String[] h_charray = h.split("height: ");
		String[] f_charray = f.split("frames: ");
		
		//save the numbers in int-variables
		int width = Integer.valueOf(w_charray[1].trim());
		int height = Integer.valueOf(h_charray[1].trim());
		int frames = Integer.valueOf(f_charray[1].trim());
		
		//make them available in the class
		movie_width = width;
		movie_height = height;
		
		return read_flat_matrix(data, height, width, frames);
	
	}
	
	/**
	 * Each table row is one image row of width ints, and height consecutive rows make one frame.
	 * Example: width 4, height 3, table row 5 goes to matrix rows 8 to 11 in column 1.
	 */
	private IntMatrix2D read_flat_matrix(BufferedDataTable data, int height, int width, int frames){
		
		//the rows will contain pixels height * width and the columns will contain frames
		number_of_rows = height * width;
		number_of_columns = frames;
		
		//prepare matrix to create
		matrix = new DenseIntMatrix2D(number_of_rows, number_of_columns);
		
		//prepare data iterator to run over cells
		Iterator data_iter = data.iterator();
		//counter variables -> row count must be calculated for every added pixel width, since we have to get every row of the data-cell
		int row_count = 0;
		//and frame count is incremented every width*height number of rows
		int frame_count = 0;
		//iterate over each row
		while(data_iter.hasNext()){
			//get current row
			DataRow current_row = (DataRow) data_iter.next();
			//for each cell of the row
			for(int j=0; j<width;j++){
				//get data value and write to index [row*width+j, frame]
				matrix.setQuick((row_count*width)+j, frame_count, ((IntCell) current_row.getCell(j)).getIntValue());
			}
			//if total number of pixels of current frame have been added
			row_count++;
			if(row_count == height){
				//start with new row count in next frame
				row_count = 0;
				//and increment frame count
				frame_count++;
			}
		}
		
		return matrix;
	}
	
	private IntMatrix2D read_data_time_series (BufferedDataTable data){
		
		//collect the number of glomeruli and time points
		String g = data.getDataTableSpec().getColumnSpec(1).getName();
		// The split leaves the leading space, which trim removes.
		String[] g_charray = g.split("glomeruli:");
		number_of_rows = Integer.valueOf(g_charray[1].trim());
		
		//do the same for number of frames
		String f = data.getDataTableSpec().getColumnSpec(2).getName();
		String[] f_charray = f.split("frames: ");
		number_of_columns = Integer.valueOf(f_charray[1].trim());
		
		return read_time_series(data, number_of_rows, number_of_columns);
	}
	
	/**
	 * Maps one table row to one matrix row, using the first timepoints cells. Each of those cells
	 * must be an IntCell, or the cast throws.
	 */
	private IntMatrix2D read_time_series (BufferedDataTable data, int glomeruli, int timepoints){
		
		matrix = new DenseIntMatrix2D(glomeruli, timepoints);
		
		//prepare data iterator to run over cells
		Iterator data_iter = data.iterator();
		//counter variable is incremented for each row in order to refer to the correct index of the matrix
		int row_count = 0;
		//iterate over each row
		while(data_iter.hasNext()){
			//get the current row
			DataRow current_row = (DataRow) data_iter.next();
			//for each cell of the row
			for(int j=0; j<timepoints;j++){
				//get data value and write to index [row, frame]
				matrix.setQuick(row_count, j, ((IntCell) current_row.getCell(j)).getIntValue());
			}
			
			//in order to write the next row to the next row in the matrix, increment the counter
			row_count++;
		
		}
		return matrix;
	}
	
}
