/*
 * Flattens a table of image stacks into one matrix with a row per pixel and a column per frame,
 * joining the frames of all table rows in row order. The constructor makes two passes over the
 * table. The first pass sums the third-dimension sizes to size the matrix, and the second copies
 * in the pixel values.
 */
package org.knime.neuro.misc.timeseriesfilter;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.util.Iterator;

import net.imglib2.Cursor;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

public class ReadData<T extends RealType<T>> {
	
	private DoubleMatrix2D matrix;
	private int width;
	private int height;
	private int frames;
	private int m_colIndex =0;
    private int selectedDim = 2;
	
	ReadData(BufferedDataTable data) {
		
		// get the size of the final matrix by checking the size of each frame image in the given
		// number rows and columns of the resulting matrix. 
		// TODO: check that all input images (frames) are the same size!
		Iterator<DataRow> iter = data.iterator();
	    DataRow row = null;
	    frames = 0;
	    width = 0;
	    height = 0;
	    while (iter.hasNext()) {
	         row = iter.next();
		     final ImgPlus<T> img = ((ImgPlusValue<T>)row.getCell(m_colIndex)).getImgPlus();
		     frames += (int)img.dimension(2);
		     // Width and height are overwritten on every row, so the last row's image sets them,
		     // and the matrix layout relies on every image sharing that size.
		     width = (int)img.dimension(0);
		     height = (int)img.dimension(1);
		     
	    }
	    
	    matrix = new DenseDoubleMatrix2D(width*height, frames);
	    
	    // read in the values
	    read(data);
	}
	
	
	private void read(BufferedDataTable data) {
		
	    
	    Iterator<DataRow> iter = data.iterator();
	    DataRow row = null;
	    int last_frames = 0;
	    int frame_offset = 0;
	    while (iter.hasNext()) {
	    	
	    	// The offset grows by the previous row's frame count before each row is read, so with
	    	// stacks of 3 and 5 frames the second stack's frame 0 lands in column 3.
	    	frame_offset += last_frames;
	         row = iter.next();
	         
	         final ImgPlus<T> img = ((ImgPlusValue<T>)row.getCell(m_colIndex)).getImgPlus();
		     Cursor<T> imgCursor = img.localizingCursor();
		     last_frames = (int)img.dimension(2);
		     int[] pos = new int[img.numDimensions()];
		     while (imgCursor.hasNext()) {
		    	 imgCursor.fwd();
		    	 imgCursor.localize(pos);
		    	 // Values pass through getRealFloat, so they are stored at float precision.
		    	 matrix.setQuick(pos[1]*width+pos[0], frame_offset + pos[2], imgCursor.get().getRealFloat());
		         
		     }
	    }
	
	}
	
	public DoubleMatrix2D getMatrix() {
		return matrix;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getFrames() {
		return frames;
	}
	
}
