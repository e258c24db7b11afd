package org.knime.neuro.preprocessing.tabletoimage;

import cern.colt.matrix.tfloat.FloatMatrix1D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix1D;

import java.util.Iterator;

import org.knime.core.data.DataRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.node.BufferedDataTable;

/**
 * incremental class to read the input table
 * 
 *
 */
public class ReadTableIncremental {
	
	private BufferedDataTable table;
	private String type;
	/**
	 * Shared across getNext calls; each frame consumes height rows from it.
	 */
	private Iterator iter;
	private int width,height,frames,frame_count;
	
	/**
	 * Constructor which reads the image dimensions
	 * @param tabula input table
	 */
	ReadTableIncremental(final BufferedDataTable tabula) {
		table = tabula;
		type = table.getDataTableSpec().getColumnSpec(0).getType().toString();
		iter = table.iterator();
		String w = table.getDataTableSpec().getColumnSpec(0).getName();
		String h = table.getDataTableSpec().getColumnSpec(1).getName();
		String f = table.getDataTableSpec().getColumnSpec(2).getName();
		// Uses the same "label: number" column-name format as the movie tables read by ReadTable.
		String[] w_charray = w.split("width: ");
		String[] h_charray = h.split("height: ");
		String[] f_charray = f.split("frames: ");
		width = Integer.valueOf(w_charray[1].trim());
		height = Integer.valueOf(h_charray[1].trim());
		frames = Integer.valueOf(f_charray[1].trim());
		frame_count = 0;
	}
	
	/**
	 * @return true if still some frames to read
	 */
	public boolean hasNext(){
		// Depends only on the declared frame count, not on how many rows remain in the table.
		if (frame_count < frames) return true;
		return false;
	}
	
	/**
	 * @return width
	 */
	public int getWidth(){
		return width;
	}
	
	/**
	 * @return height
	 */
	public int getHeight(){
		return height;
	}
	
	/**
	 * @return frames
	 */
	public int getFrames(){
		return frames;
	}
	
	/**
	 * @return current frame read
	 */
	public int get_frame_count(){
		return frame_count;
	}
	
	
	/**
	 * gets the next image
	 * @return image
	 */
	public FloatMatrix1D getNext(){
		// Returns a fresh row-major vector per frame, indexed i*width+j, as IncrementalWriter
		// expects. Every cell read must be a DoubleCell.
		FloatMatrix1D M = new DenseFloatMatrix1D(width*height);
		for (int i = 0; i < height; i++){
			DataRow row = (DataRow) iter.next();
			for (int j = 0; j < width; j++){
				M.setQuick(i*width+j, (float) ((DoubleCell) row.getCell(j)).getDoubleValue());
			}
		}
		frame_count++;
		return M;
	}
	
	
}
