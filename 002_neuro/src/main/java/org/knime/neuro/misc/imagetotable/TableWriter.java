package org.knime.neuro.misc.imagetotable;

import cern.colt.matrix.tfloat.FloatMatrix2D;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;

/**
 * save matrix to data table. one image row of a frame is mapped to one table
 * row, the first three column names carry width, height and frame count
 * 
 *
 */

public class TableWriter {

	BufferedDataTable table;
	TableWriter(ExecutionContext exec, FloatMatrix2D matrix, int width, int height, int frames) {
		table = write_movie_to_table(exec, matrix, width, height, frames);
}


  public BufferedDataTable getTable() {
	  return table;
  }

/**
 * Builds one column per image pixel in x, and one row per image line of each frame.
 */
private BufferedDataTable write_movie_to_table(ExecutionContext exec, FloatMatrix2D matrix, int width, int height, int frames) {
		
		DataColumnSpec[] allColSpecs = new DataColumnSpec[width];
		// The first three column names also carry the width, height and frame count, e.g. "width:
		// 4", "height: 2", "frames: 3"; further columns are named by their index. So there must be
		// an image, at least 3 pixels wide.
		if (width < 3)
			throw new IllegalArgumentException("Images must be at least 3 pixels wide (width: " + width + ")");
		allColSpecs[0] = new DataColumnSpecCreator(new StringBuilder("width: ").append(width).toString(), DoubleCell.TYPE).createSpec();
		allColSpecs[1] = new DataColumnSpecCreator(new StringBuilder("height: ").append(height).toString(), DoubleCell.TYPE).createSpec();
		allColSpecs[2] = new DataColumnSpecCreator(new StringBuilder("frames: ").append(frames).toString(), DoubleCell.TYPE).createSpec();
		
		
		for (int i = 3; i < width; i++) {
			allColSpecs[i] = new DataColumnSpecCreator(new StringBuilder(""+i).toString(), DoubleCell.TYPE).createSpec();
		}
		
		DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
	    BufferedDataContainer container = exec.createDataContainer(outputSpec);
		
		
		for (int fr = 0; fr < frames; fr++) {
			for (int i = 0;i<height;i++) {
			// Row keys are "frame, line", e.g. "2, 0" for the first line of frame 2, so they stay
			// unique.
			RowKey key = new RowKey(new StringBuilder("" + fr).append(", " + i).toString());
			DoubleCell[] cells = new DoubleCell[width];
			for (int j = 0; j<width;j++) {
				// Reads back the layout of ReadData: row line * width + x, column frame.
				cells[j] = new DoubleCell(matrix.getQuick(i*width + j, fr));
			}
			DataRow row = new DefaultRow(key, cells);
			container.addRowToTable(row);}
		}
	
		// The container is closed before its table is taken.
		container.close();
		return container.getTable();

	}

}
