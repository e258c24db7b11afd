package org.knime.neuro.vis.renamecomponents;

import cern.colt.matrix.tint.IntMatrix2D;
import cern.colt.matrix.tint.impl.DenseIntMatrix2D;

import java.util.Iterator;

import org.knime.core.data.DataRow;
import org.knime.core.data.def.IntCell;
import org.knime.core.node.BufferedDataTable;

/**
 * Reads an integer table into a matrix in one of three layouts, chosen by the first column's name.
 */
public class ReadTable {

	private int number_of_rows = 0;
	private int number_of_columns = 0;

	private int movie_width = 0;
	private int movie_height = 0;
	boolean is_movie = false;

	private IntMatrix2D matrix;

	ReadTable(final BufferedDataTable data) {

		/* Recognize numeric table or movie input */
		if (data.getDataTableSpec().getColumnSpec(0).getName().contains("width") ||
				data.getDataTableSpec().getColumnSpec(0).getName().contains("time series")) {

			if (data.getDataTableSpec().getColumnSpec(0).getName().contains("width")) {
				matrix = read_data_matrix(data);
				is_movie = true;
			}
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

	public IntMatrix2D get_matrix() {
		return matrix;
	}

	/**
	 * Swaps the stored counts on every call. viewDice returns a transposed view that shares the
	 * data.
	 */
	public IntMatrix2D get_transposed_matrix() {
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

	private IntMatrix2D import_from_FileReader(final BufferedDataTable data) {
		/* First get data dimensions */
		number_of_rows = data.getRowCount();
		number_of_columns = data.getDataTableSpec().getNumColumns();

		/* Then read data */
		return read_time_series(data, number_of_rows, number_of_columns);
	}

	/**
	 * Read data from the node table given the column names encoding the movie dimensions,
	 * and create the corresponding matrix where the frames are column vectors
	 *
	 */
	private IntMatrix2D read_data_matrix(final BufferedDataTable data) {

		/* Get width, height and frames from the column names */
		String w = data.getDataTableSpec().getColumnSpec(0).getName();
		String h = data.getDataTableSpec().getColumnSpec(1).getName();
		String f = data.getDataTableSpec().getColumnSpec(2).getName();

		// Names must have the form "width: N", "height: N" and "frames: N". Without the prefix,
		// split yields one element and [1] throws. A non-number throws NumberFormatException.
		String[] w_charray = w.split("width: ");
		String[] h_charray = h.split("height: ");
		String[] f_charray = f.split("frames: ");
		int width = Integer.valueOf(w_charray[1].trim());
		int height = Integer.valueOf(h_charray[1].trim());
		int frames = Integer.valueOf(f_charray[1].trim());

		movie_width = width;
		movie_height = height;

		/* Import data */
		return read_flat_matrix(data, height, width, frames);
	}


	/**
	 * Read data from the node table where movie frames are stacked vertically,
	 * each frame taking height rows of width columns.
	 */
	private IntMatrix2D read_flat_matrix(final BufferedDataTable data,
			final int height, final int width, final int frames) {

		/* Get data dimensions */
		number_of_rows = height * width;
		number_of_columns = frames;
		// Rows are pixels and columns are frames, the same layout ReadData uses.
		matrix = new DenseIntMatrix2D(number_of_rows, number_of_columns);

		/* Iterate through rows */
		Iterator data_iter = data.iterator();
		int row_count = 0;
		int frame_count = 0;
		while (data_iter.hasNext()) {
			DataRow current_row = (DataRow) data_iter.next();
			for (int j=0; j<width; j++) {
				// Each table row is one image line of width IntCells. With height 3, for example,
				// table row 7 fills frame 2, line 1. Any cell that is not an IntCell fails the
				// cast.
				matrix.setQuick(row_count * width + j,
						frame_count, ((IntCell)current_row.getCell(j)).getIntValue());
			}
			row_count++;
			if (row_count == height) {
				row_count = 0;
				frame_count++;
			}
		}
		return matrix;
	}

	/**
	 * Read data from the node table given the column names encoding the time series dimensions,
	 * and create the corresponding matrix
	 *
	 */
	private IntMatrix2D read_data_time_series(final BufferedDataTable data) {

		/* Get glomeruli and frames from the column names */
		String g = data.getDataTableSpec().getColumnSpec(1).getName();
		// The prefix has no trailing space. trim removes whatever follows it.
		String[] g_charray = g.split("glomeruli:");
		number_of_rows = Integer.valueOf(g_charray[1].trim());

		String f = data.getDataTableSpec().getColumnSpec(2).getName();
		String[] f_charray = f.split("frames: ");
		number_of_columns = Integer.valueOf(f_charray[1].trim());

		/* Import data */
		return read_time_series(data, number_of_rows, number_of_columns);
	}

	/**
	 * Read data from the node table where time series are arranged as a matrix with the columns
	 * corresponding to the columns in the table.
	 */
	private IntMatrix2D read_time_series(final BufferedDataTable data,
			final int glomeruli, final int timepoints) {

		/* Get data dimensions */
		matrix = new DenseIntMatrix2D(glomeruli, timepoints);

		/* Iterate through rows */
		Iterator data_iter = data.iterator();
		int row_count = 0;
		// Table row r becomes matrix row r, so the table must not have more rows than the
		// glomeruli count.
		while (data_iter.hasNext()) {
			DataRow current_row = (DataRow) data_iter.next();
			for (int j=0; j<timepoints; j++) {
				matrix.setQuick(row_count, j, ((IntCell)current_row.getCell(j)).getIntValue());
			}
			row_count++;
		}
		return matrix;
	}
}
