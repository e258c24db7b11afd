package org.knime.neuro.misc.timeseriesprojector;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.util.Iterator;

import net.imglib2.Cursor;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

/*
 * This Class saves the image data into a Matrix of the DoubleMatrix2D type 
 */
public class ReadData<T extends RealType<T>> {

	private DoubleMatrix2D matrix;
	private int width;
    private int height;
    private int frames;

    // set index of column to grab from
	private int m_colIndex = 0;
	// 2 = frames
    private int selectedDim = 2;
	
	
	
	// START CONSTRUCTOR
	// Constructor takes a BufferedDataTable and transforms it into a matrix
	ReadData( BufferedDataTable data) {
		// The first pass only sizes the matrix. Frames add up over all rows, while width and
		// height come from the last row, so all images must share x and y size.
		Iterator<DataRow> iter = data.iterator();
		
		DataRow row = null;
		
		// a priori dimensions of the matrix are not defined
		frames = 0;
		width = 0;
		height = 0;
		
		// assuming that each line contains an image
        while (iter.hasNext()) {
        	row = iter.next();
        	
            long [] dimensions = ( (ImgPlusValue<?>)row.getCell(this.m_colIndex) ).getDimensions();

            frames += dimensions[2];
            width = (int) dimensions[0];
            height = (int) dimensions[1];
        }
        
        // number of glomeruli is height times width
		matrix = new DenseDoubleMatrix2D(width * height, frames);
		
		// The second pass fills the matrix and needs the width set by the first pass.
		read(data);
	}
	
	
	
	private void read( BufferedDataTable data) {
		
		// Loop over images
		Iterator<DataRow> iter = data.iterator();
		
		DataRow row = null;
		
		// need the last number of frames to know where to append the time series
		int last_frames = 0;
		// need to know where to start to add time series
		int frame_offset = 0;
		
		while (iter.hasNext()) {
			
			// The offset grows by the previous image's frame count before the next image is read.
			// Example: images with 100 and 50 frames fill columns 0-99 and 100-149.
			frame_offset += last_frames;
			
        	row = iter.next();
        	
        	ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(this.m_colIndex)).getImgPlus();
        	Cursor<T> imgCursor = img.localizingCursor();

            last_frames = (int) img.dimension(2);
            
            // some default positions in the image
            int [] pos = new int [img.numDimensions()];
            
            // go over all pixels in image and write into matrix
            while (imgCursor.hasNext()) {
	        	imgCursor.fwd();
	        	
	        	imgCursor.localize(pos);
	        	
	        	// Pixel (x, y) goes to row y*width+x, and the third dimension is the frame.
	        	matrix.setQuick(pos[1] * this.width + pos[0], frame_offset + pos[2], imgCursor.get().getRealFloat() );
            }
        }
	}
	
	
	// START GETTERS
	public DoubleMatrix2D getMatrix() {
		return matrix;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight()  {
		return height;
	}
	
	public int getFrames() {
		return frames;
	}
	
}
