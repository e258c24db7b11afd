package org.knime.neuro.movie.mergemovies;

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
 * Read Input data and put it in background matrix
 * @param <T>
 *
 */
public class ReadData<T extends RealType<T>> {

	//background matrix
	private FloatMatrix2D matrix;
	//image-properties
	private int width;
	private int height;
	private int frames;
	private int m_colIndex = 0;
    private int selectedDim = 2;
	
    /**
     * Constructor: calculates image-properties, create matrix and calls read-method
     * @param data
     */
	ReadData(BufferedDataTable data) {
		
		//getting number of columns (frames-sum), width and height and creating float matrix		
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		frames = 0;
		width = 0;
		height = 0;
		// The first pass only sums dimension 2 and takes width and height from the last row, e.g.
		// three 64x64 images with 50, 50 and 100 frames give a 4096 x 200 matrix.
		while (iter.hasNext()) {
			row = iter.next();
			ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(m_colIndex)).getImgPlus();
			// calculating image-properties
			frames += img.dimension(2);
			width = (int) img.dimension(0);
			height = (int) img.dimension(1);
		}
		// One row per pixel, one column per frame.
		matrix = new DenseFloatMatrix2D(width * height, frames);
		read(data);
	}


	/**
	 * Reads data from input to matrix
	 * @param data
	 */
	private void read(BufferedDataTable data) {
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		int last_frames = 0;
		int frame_offset = 0;
		while (iter.hasNext()) {
			// setting new offset
			frame_offset += last_frames;

			row = iter.next();
			ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(m_colIndex)).getImgPlus();
			Cursor<T> imgCursor=img.localizingCursor();
			// frames of this image
			last_frames = (int) img.dimension(2);
			int[] pos = new int[img.numDimensions()];
			
			while(imgCursor.hasNext()){
				imgCursor.fwd();
				// Pixel x,y goes to row y*width+x, the layout MatrixToImage reads back.
				imgCursor.localize(pos);
				
				// writing data from input to matrix
				matrix.setQuick(pos[1]*width+pos[0], frame_offset+pos[2], imgCursor.get().getRealFloat());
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
