/*
 * Converts a numeric KNIME table into a float matrix, choosing one of three layouts from the first
 * column's name. A name containing "width" means a flattened movie whose first three column names
 * carry width, height and frames; "time series" means column names 1 and 2 carry the row and
 * column counts; anything else is read as rows by columns. The chosen reader sets the row and
 * column counts, which the getters then report.
 */
package org.knime.neuro.misc.matrixmultiplication;

import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix2D;

import java.util.Iterator;

import org.knime.core.data.DataRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.node.BufferedDataTable;

public class ReadTable {

	private int number_of_rows;
	private int number_of_columns;
	private int movie_width; 
	private int movie_height; 
	/**
	 * Set only for the flattened-movie layout; movie_width and movie_height likewise stay 0 in the
	 * other layouts.
	 */
	boolean is_movie;
	
	private FloatMatrix2D matrix;
	
	ReadTable(BufferedDataTable data) {

	/* import modes:
		 * normal import, columns and rows are separate
		 * import a full flattened movie, the first three columns are width height frames
		 * import a time series, the second column is number of glomeruli, third number of frames
		 */

		number_of_rows = 0;
		number_of_columns = 0;
		movie_width = 0; 
		movie_height = 0; 
		is_movie = false;
		
		if (data.getDataTableSpec().getColumnSpec(0).getName().contains("width") || data.getDataTableSpec().getColumnSpec(0).getName().contains("time series")) {
			if (data.getDataTableSpec().getColumnSpec(0).getName().contains("width")) {
				matrix = read_data_matrix(data);
				is_movie = true;
			}
			// A name holding both markers runs this read second, so its matrix is kept while
			// is_movie stays true.
			if (data.getDataTableSpec().getColumnSpec(0).getName().contains("time series")) {
				matrix = read_data_time_series(data);
			}
		} else {
			matrix = import_from_FileReader(data);
		}
	}

	public int get_number_of_rows() {
		return number_of_rows;
	}

	public int get_number_of_columns() {
		return number_of_columns;
	}

	public FloatMatrix2D get_matrix() {
		return matrix;
	}

	/**
	 * Each call swaps the stored counts, so two calls restore them, while every call returns a
	 * transposed view of the same matrix.
	 */
	public FloatMatrix2D get_transposed_matrix() {
		int temp = 0;
		temp = number_of_columns;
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

	private FloatMatrix2D import_from_FileReader(BufferedDataTable data){
		number_of_rows = data.getRowCount();
		number_of_columns = data.getDataTableSpec().getNumColumns();
		return read_time_series(data, number_of_rows, number_of_columns);
	}

	private FloatMatrix2D read_data_matrix(BufferedDataTable data){
		String w = data.getDataTableSpec().getColumnSpec(0).getName();
		String h = data.getDataTableSpec().getColumnSpec(1).getName();
		String f = data.getDataTableSpec().getColumnSpec(2).getName();
		String w_charray[] = w.split("width: ");
		String h_charray[] = h.split("height: ");
		String f_charray[] = f.split("frames: ");
		// Each count is the text after its marker; a missing marker throws
		// ArrayIndexOutOfBoundsException and non-numeric text throws NumberFormatException.
		int width = Integer.valueOf(w_charray[1].trim());
		int height = Integer.valueOf(h_charray[1].trim());
		int frames = Integer.valueOf(f_charray[1].trim());
		movie_width = width;
		movie_height = height;
		return read_flat_matrix(data, height, width, frames);
	}


	// read flat tables for 2 dimensional vector columns 
	// e.g. for masks or other stimuli when the size 
	// of the table is widthxheight
	private FloatMatrix2D read_flat_matrix(BufferedDataTable data, int height, int width, int frames) {
		number_of_rows = height * width;
		number_of_columns = frames;
		matrix = new DenseFloatMatrix2D(number_of_rows, number_of_columns);

		Iterator<DataRow> data_iter = data.iterator();
		DataRow current_row;
		int frame_count = 0, row_count = 0;
		while (data_iter.hasNext()) {
			current_row = data_iter.next();
			for (int j = 0; j < width; j++) {
				// The first width cells must be DoubleCells, or the cast throws
				// ClassCastException.
				matrix.setQuick(row_count*width+j, frame_count, (float)((DoubleCell)current_row.getCell(j)).getDoubleValue());
			}
			row_count++;
			// Each table row is one image row, and after height rows the frame advances; with
			// width 4 and height 3, table row 7 (0-based) is frame 2, image row 1, so cell j goes
			// to matrix row 4+j.
			if (row_count == height) {
				row_count = 0;
				frame_count++;
			}
		}
		return matrix;
	}

	private FloatMatrix2D read_data_time_series(BufferedDataTable data){
		String g = data.getDataTableSpec().getColumnSpec(1).getName();
		String g_charray[] = g.split("glomeruli:");
		number_of_rows = Integer.valueOf(g_charray[1].trim());

		String f = data.getDataTableSpec().getColumnSpec(2).getName();
		String f_charray[] = f.split("frames: ");
		number_of_columns = Integer.valueOf(f_charray[1].trim());
		return read_time_series(data, number_of_rows, number_of_columns);
	}

	// read time series data
	private FloatMatrix2D read_time_series(BufferedDataTable data, int glomeruli, int timepoints) {
		matrix = new DenseFloatMatrix2D(glomeruli,timepoints);

		Iterator<DataRow> data_iter = data.iterator();
		DataRow current_row;
		int row_count = 0;
		while (data_iter.hasNext()) {
			current_row = data_iter.next();
			for (int j = 0; j < timepoints; j++) {
				// Each table row fills one matrix row from its first timepoints cells; integer
				// cells are read as ints, and every other cell is cast to DoubleCell.
				matrix.setQuick(row_count, j, current_row.getCell(j) instanceof IntCell ? ((IntCell)current_row.getCell(j)).getIntValue()
						: (float)((DoubleCell)current_row.getCell(j)).getDoubleValue());
			}
			row_count++;
		}
		return matrix;
	}

}
