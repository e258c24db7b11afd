/*
 * Copies every image in the first table column into one float matrix with a row per pixel position
 * and a column per frame, placing the images' frames side by side in table order. The constructor
 * makes two passes over the table, the first to size the matrix and read() to fill it.
 */
package org.knime.neuro.misc.imagetotable;

import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix2D;

import java.util.Iterator;

import net.imglib2.Cursor;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 * reading pixel data (one frame is mapped to one column). the pixel data is
 * stored in a floatmatrix.   
 * 
 *
 */

public class ReadData<T extends RealType<T>> {

	private  FloatMatrix2D matrix;
	private int width; 
	private int height;
	private int frames;
	private int m_colIndex = 0;
	private int selectedDim = 2;


	ReadData(BufferedDataTable data) {
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		frames = 0;
		width = 0;
		height = 0;
		
		while (iter.hasNext()) {
			row = iter.next();
			ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(m_colIndex))
					.getImgPlus();
			// Frames add up across rows while width and height are overwritten, so the last row's
			// X and Y sizes win; each image must share them so that pos[1] * width + pos[0] stays
			// in range, e.g. pixel (1, 2) of a 4-wide image lands on row 9.
			frames += img.dimension(2);
			width = (int) img.dimension(0);
			height = (int) img.dimension(1);
		}
		matrix = new DenseFloatMatrix2D(width * height, frames);
		read(data);
	}
	
    private void read(BufferedDataTable data) {
    	Iterator<DataRow> iter = data.iterator();
        DataRow row = null;
        int last_frames = 0;
        int frame_offset = 0;
        while (iter.hasNext()) {
			// The offset grows by the previous image's depth at the top of the loop, so the first
			// image starts at column 0; with depths 5 and 3, the second image fills columns 5 to
			// 7.
			frame_offset += last_frames;
			row = iter.next();
			ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(m_colIndex))
					.getImgPlus();
			Cursor<T> imgCursor = img.localizingCursor();
			last_frames = (int) img.dimension(2);
			int[] pos = new int[img.numDimensions()];
			while (imgCursor.hasNext()) {
				imgCursor.fwd();
				imgCursor.localize(pos);
				matrix.setQuick(pos[1] * width + pos[0], frame_offset + pos[2],
						imgCursor.get().getRealFloat());
			}
		}
    }
    
    public FloatMatrix2D getMatrix() {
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
