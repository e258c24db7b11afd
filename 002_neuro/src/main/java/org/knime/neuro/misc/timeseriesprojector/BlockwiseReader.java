package org.knime.neuro.misc.timeseriesprojector;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.imglib2.Cursor;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 * Reader for images which allows bigger sizes than 
 * max length of imglib2 arrayimg
 */

public class BlockwiseReader<T extends RealType<T>> {
	
	private BufferedDataTable data;
	private int width;
    private int height;
    private int frames;
	private int nr_of_blocks;
	private List<Integer> lengths;
	private boolean subblocks = false;
	
	public int nr_of_blocks() {
		return nr_of_blocks;
	}
	
	private int m_colIndex = 0;
    private int selectedDim = 2; 
    
    /**
     * Saves settings to reader and analyses image size
     */
	BlockwiseReader( BufferedDataTable table ) {
		data = table;
		
		// Get size of images and number of frames
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		width = 0;
		height = 0;
				
		// assuming that each line contains an image, assuming that each image is of the same size
		row = iter.next();
		// Size is taken from the first row only, so every image is assumed to share width, height
		// and frame count. An empty table makes next() throw.
		long [] dimensions = ( (ImgPlusValue<?>)row.getCell(this.m_colIndex) ).getDimensions();
		width = (int) dimensions[0];
		height = (int) dimensions[1];
		// Assuming that images have the same dimensions, don't have to iterate over all images
		nr_of_blocks = data.getRowCount();
		frames = (int) dimensions[2];
		

		// Frames per block
		int block_size = 1000;
		
		// In case of very large image, split it up into smaller blocks
		if ( nr_of_blocks == 1 && frames > block_size ) {
			// A single image with more than 1000 frames is split into frames/1000 blocks (rounded
			// down) of equal length, with the last block taking the remainder. Example: 3700
			// frames gives three blocks of 1233, 1233 and 1234.
			nr_of_blocks = frames / block_size;
			lengths = new ArrayList<Integer>();
			int block_length = frames / nr_of_blocks;
			
			int remaining = frames;
			
			for ( int i = 0; i < nr_of_blocks; i++ ) {
				if ( i < (nr_of_blocks-1) ) {
					lengths.add(block_length);
				}
				else {
					lengths.add(remaining);
				}
				remaining -= block_length;
			}
			
			subblocks = true;
			// Prints the block lengths to standard output.
			System.out.println(lengths);
		}	
	}
	
	/**
	 * Reads Block by Block
	 */
	public DoubleMatrix2D readBlock( int nr ) {
		if ( subblocks ) {
			return readBlock_subblocks(nr);
		}
		else {
			return readBlock_normal(nr);
		}
	}
	
	private DoubleMatrix2D readBlock_subblocks( int nr ) {
		// Get first row of data
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		
		// Read image
		DoubleMatrix2D matrix = null;
		
		
		// Subblocks are only used for a one-row table, so this loop runs once.
		while (iter.hasNext()) {
        	row = iter.next();
        	
        	ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(this.m_colIndex)).getImgPlus();
        	Cursor<T> imgCursor = img.localizingCursor();

            int offset = 0;
            // The start frame of block nr is the sum of all earlier block lengths.
            for ( int i = 0; i < nr; i++ ) {
            	offset += lengths.get(i);
            }
            int fr = lengths.get(nr);
            // number of glomeruli is height times width
            matrix = new DenseDoubleMatrix2D(width * height, fr);
            
            int [] pos = new int [img.numDimensions()];
            if ( offset > 0 ) {
            	// Skips whole frames, relying on the cursor visiting x fastest, then y, then
            	// frame.
            	imgCursor.jumpFwd(offset*width*height);
            	imgCursor.localize(pos);
            }
            
            // go over all pixels in image and write into matrix
            for (int i = 0; i < width * height * fr; i++) {
	        	imgCursor.fwd();
	        	
	        	imgCursor.localize(pos);
	
	        	// The column is the frame number within the block, so it ranges from 0 to fr-1.
	        	matrix.setQuick(pos[1] * width + pos[0], pos[2] - offset, imgCursor.get().getRealFloat() );
            }
		}
		
		
		return matrix;
	}
	
	/**
	 * Returns the same value as nr_of_blocks().
	 */
	public int get_nr_of_blocks() {
		return nr_of_blocks;
	}
	
	private DoubleMatrix2D readBlock_normal( int nr ) {
		
		// Get first row of data
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		
		int counter = 0;
		
		// Read image
		DoubleMatrix2D matrix = null;
		
		
		while (iter.hasNext()) {
        	row = iter.next();
        	
        	// Reaching row nr takes a pass over all rows, and an nr beyond the row count returns
        	// null.
        	if (counter == nr)
        	{
	        	ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(this.m_colIndex)).getImgPlus();
	        	Cursor<T> imgCursor = img.localizingCursor();
	
	            int fr = (int) img.dimension(2);
	            // number of glomeruli is height times width
	            matrix = new DenseDoubleMatrix2D(width * height, fr);
	            
	            int [] pos = new int [img.numDimensions()];
	            
	            // go over all pixels in image and write into matrix
	            while (imgCursor.hasNext()) {
		        	imgCursor.fwd();
		        	
		        	imgCursor.localize(pos);
		
		        	// The row index y*width+x uses the width of the first image, so all images
		        	// must match it.
		        	matrix.setQuick(pos[1] * width + pos[0], pos[2], imgCursor.get().getRealFloat() );
	            }
        	}
        	
        	counter++;
    	}
		
		
		return matrix;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
}
