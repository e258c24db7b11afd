package org.knime.neuro.preprocessing.tabletoimage;

import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix2D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.node.BufferedDataTable;

/**
 * class to read the input table
 * 
 *
 */
public class ReadTable {
	
	/**
	 * Only the movie format sets movie_width and movie_height; the other formats leave them at 0.
	 */
	private int number_of_rows = 0;
	private int number_of_columns = 0;
	private int movie_width = 0;
	private int movie_height = 0;
	boolean is_movie = false;
	private FloatMatrix2D matrix;
	
	/**
	 * Constructor which reads the data
	 * @param data
	 */
	ReadTable(final BufferedDataTable data) {
		//check the input file
		if (data.getDataTableSpec().getColumnSpec(0).getName().contains("width") || data.getDataTableSpec().getColumnSpec(0).getName().contains("time series")){
			//special files whose column names carry the dimensions
			if (data.getDataTableSpec().getColumnSpec(0).getName().contains("width")){
				// If column 0's name holds both markers, the time-series branch below also runs
				// and replaces the matrix, while is_movie stays true.
				matrix = read_data_matrix(data);
				is_movie = true;
			}
			if (data.getDataTableSpec().getColumnSpec(0).getName().contains("time series")){
				matrix = read_data_time_series(data);
			}
		}else{
			//simple tabular file with a different structure
			matrix = import_from_FileReader(data);
		}
	}
	
	/**
	 * @param data
	 * @return a list with length of each movie
	 */
	public List<Integer> get_lengths(final BufferedDataTable data){
		List<Integer> lengths = new ArrayList<Integer>();
		// The stimulus count follows "stimuli: " in the name of column 3, and columns 5 onward are
		// named "<name>, length: <n>". For example, "odor A, length: 40" gives length 40. A name
		// without the separator has no second split part and throws
		// ArrayIndexOutOfBoundsException.
		String n = data.getDataTableSpec().getColumnSpec(3).getName();
		String[] ns = n.split("stimuli: ");
		int stimuli = Integer.valueOf(ns[1]);
		//lengths of stimuli are in the spec of special files
		for (int i = 5; i < 5+stimuli; i++){
			n = data.getDataTableSpec().getColumnSpec(i).getName();
			ns = n.split(", length:");
			lengths.add(Integer.valueOf(ns[1].trim()));
		}
		return lengths;
	}
	
	/**
	 * @param data
	 * @return a list of movie names
	 */
	public List<String> get_names(final BufferedDataTable data){
		List<String> names = new ArrayList<String>();
		// Reads the same columns as get_lengths and takes the part before ", length:", so the two
		// lists line up index by index.
		String n = data.getDataTableSpec().getColumnSpec(3).getName();
		String[] ns = n.split("stimuli: ");
		int stimuli = Integer.valueOf(ns[1]);
		//names of stimuli are in the spec of special files
		for (int i = 5; i < 5+stimuli; i++){
			n = data.getDataTableSpec().getColumnSpec(i).getName();
			ns = n.split(", length:");
			names.add(ns[0].trim());
		}
		return names;
	}
	
	/**
	 * @return number of rows
	 */
	public int get_number_of_rows(){
		return number_of_rows;
	}
	
	/**
	 * @return number of columns
	 */
	public int get_number_of_columns(){
		return number_of_columns;
	}
	
	/**
	 * @return matrix
	 */
	public FloatMatrix2D get_matrix(){
		return matrix;
	}
	
	/**
	 * @return transposed matrix
	 */
	public FloatMatrix2D get_transposed_matrix(){
		// Each call swaps the stored counts again, so they match the returned view only after an
		// odd number of calls. viewDice gives a transposed view over the same storage.
		int temp = number_of_columns;
		number_of_columns = number_of_rows;
		number_of_rows = temp;
		return matrix.viewDice();
	}
	
	/**
	 * @return width of the image if is_movie is true
	 */
	public int get_movie_width(){
		return movie_width;
	}
	
	/**
	 * @return height of the image if is_movie is true
	 */
	public int get_movie_height(){
		return movie_height;
	}
	
	/**
	 * @return is_movie: true if is not just a matrix, but contains images
	 */
	public boolean is_movie(){
		return is_movie;
	}
	
	/**
	 * 
	 * @param data
	 * @return the imported matrix
	 */
	private FloatMatrix2D import_from_FileReader(final BufferedDataTable data){
		// Plain table layout: one matrix row per table row and one matrix column per table column.
		number_of_rows = data.getRowCount();
		number_of_columns = data.getDataTableSpec().getNumColumns();
		return read_time_series(data, number_of_rows, number_of_columns);
	}
	
	/**
	 * reads the image dimensions from the column names and then the flat matrix
	 * @param data
	 * @return the imported matrix
	 */
	private FloatMatrix2D read_data_matrix(final BufferedDataTable data){
		String w = data.getDataTableSpec().getColumnSpec(0).getName();
		String h = data.getDataTableSpec().getColumnSpec(1).getName();
		String f = data.getDataTableSpec().getColumnSpec(2).getName();
		// Column names look like "width: 64". Splitting on the label leaves the number as the
		// second part, which is then trimmed and parsed.
		String[] w_charray = w.split("width: ");
		String[] h_charray = h.split("height: ");
		String[] f_charray = f.split("frames: ");
		int width = Integer.valueOf(w_charray[1].trim());
		int height = Integer.valueOf(h_charray[1].trim());
		int frames = Integer.valueOf(f_charray[1].trim());
		movie_width = width;
		movie_height = height;
		return read_flat_matrix(data,height,width,frames);
	}
	
	/**
	 * reads a table where each row holds one image row and the frames follow one after another;
	 * each column of the returned matrix holds one frame
	 * @param data
	 * @param height image height
	 * @param width  image width
	 * @param frames number of frames
	 * @return the imported matrix
	 */
	private FloatMatrix2D read_flat_matrix(final BufferedDataTable data, int height, int width, int frames){
		// The matrix is (width*height) x frames, with one frame per column and pixels in row-major
		// order.
		number_of_rows = width*height;
		number_of_columns = frames;
		matrix = new DenseFloatMatrix2D(number_of_rows,number_of_columns);
		Iterator data_iter = data.iterator();
		int row_count = 0;
		int frame_count = 0;
		// Each table row is one image row, and the frame advances after height rows. With width 3
		// and height 2, table row 5 is image row 1 of frame 2 and fills rows 3–5 of column 2. Only
		// the first width cells are read, and each must be a DoubleCell.
		while (data_iter.hasNext()){
			DataRow current_row = (DataRow) data_iter.next();
			for (int j = 0; j < width; j++){
				matrix.setQuick(row_count*width+j, frame_count, (float) ((DoubleCell) current_row.getCell(j)).getDoubleValue());
			}
			row_count++;
			if (row_count == height){
				row_count = 0;
				frame_count++;
			}
		}
		return matrix;
	}
	
	/**
	 * @param data
	 * @return time series as rows, frames as columns
	 */
	private FloatMatrix2D read_data_time_series(final BufferedDataTable data){
		String g = data.getDataTableSpec().getColumnSpec(1).getName();
		// Unlike the other labels, this one has no trailing space; trim removes the leading space
		// from the number.
		String[] g_charray = g.split("glomeruli:");
		number_of_rows = Integer.valueOf(g_charray[1].trim());
		String f = data.getDataTableSpec().getColumnSpec(2).getName();
		String[] f_charray = f.split("frames: ");
		number_of_columns = Integer.valueOf(f_charray[1].trim());
		return read_time_series(data,number_of_rows,number_of_columns);
	}
	
	/**
	 * 
	 * @param data
	 * @param rows
	 * @param columns
	 * @return the table values as a matrix
	 */
	private FloatMatrix2D read_time_series(final BufferedDataTable data, int rows, int columns){
		matrix = new DenseFloatMatrix2D(rows,columns);
		// Only column 0's type is checked, and every column is then read with that cell cast, so
		// all columns must share this type.
		String type = data.getDataTableSpec().getColumnSpec(0).getType().toString();
		Iterator data_iter = data.iterator();
		int row_count = 0;
		// The row count comes from the caller, not from the table.
		while (data_iter.hasNext()){
			DataRow current_row = (DataRow) data_iter.next();
			for (int j = 0; j < columns; j++){
				if (type.equals("IntCell")){
					matrix.setQuick(row_count, j, ((IntCell) current_row.getCell(j)).getIntValue());
        		} else {
        			matrix.setQuick(row_count, j, (float) ((DoubleCell) current_row.getCell(j)).getDoubleValue());
				}
			}
			row_count++;
		}
		return matrix;
	}
	
	
}
