/*
 * Stacks the images found in one table column into a single float matrix of pixels by frames. The
 * constructor makes two passes over the table: the first sums the frame counts to size the matrix,
 * and the second, in read, copies every voxel and records the row keys. Frames from later rows
 * follow those of earlier rows.
 */
package org.knime.neuro.misc.backproject;

import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix2D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.imglib2.Cursor;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

public class ReadData<T extends RealType<T>> {
	private FloatMatrix2D matrix;

	private int width, height, frames;
	
	/**
	 * Images are read from the first column.
	 */
	private int m_colIndex = 0;
	
	/**
	 * Dimension 2 is treated as the frame axis.
	 */
	private int selectedDim = 2;
	
	private List<String> rownames;

	ReadData(final BufferedDataTable data) {
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		
		this.frames = 0;
		width = 0;
		height = 0;
		while (iter.hasNext()) {
			row = iter.next();
			
			ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(this.m_colIndex)).getImgPlus();
			this.frames += img.dimension(this.selectedDim);
			// Width and height are overwritten on each row, so the last image sets them for all.
			width  = (int) img.dimension(0);
			height = (int) img.dimension(1);
		}
		
		matrix = new DenseFloatMatrix2D(width * height, frames);
		
		read(data);
	}

	private void read(final BufferedDataTable data) {
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		
		int last_frames = 0;
		int frame_offset = 0;
		
		rownames = new ArrayList<String>();
		
		// read images
		while (iter.hasNext()) {
			// The offset grows by the previous image's frame count before the current row is read:
			// with images of 5 and 3 frames, the second fills columns 5 to 7.
			frame_offset += last_frames;
			
			row = iter.next();
			
			rownames.add(row.getKey().toString());
			
			ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(this.m_colIndex)).getImgPlus();
			Cursor<T> imgCursor = img.localizingCursor(); 
			
			last_frames = (int) img.dimension(this.selectedDim);
			
			int pos[] = new int[img.numDimensions()];
			
			while (imgCursor.hasNext()) {
				imgCursor.fwd();
				// pos[0] is x, pos[1] is y and pos[2] is the frame; with width 10, pixel (3,2)
				// lands in matrix row 23.
				imgCursor.localize(pos);
				
				// frames of later images follow those of the earlier ones
				matrix.setQuick(pos[1] * width + pos[0], frame_offset + pos[2], imgCursor.get().getRealFloat());
			}
		}
	}
	
	// row keys of the input table
	public List<String> getRownames() {
		return this.rownames;
	}
	
	// pixels x frames in FloatMatrix2D
	public FloatMatrix2D getMatrix() {
		return matrix;
	}
	
	// width of frame
	public int getWidth() {
		return width;
	}
	
	// height of frame
	public int getHeight() {
		return  height;
	}

	// frame count of dataset
	public int getFrames() {
		return frames;
	}

}
