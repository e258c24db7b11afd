package org.knime.neuro.preprocessing.histogramnormalisation;

import cern.colt.matrix.tfloat.FloatMatrix1D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix1D;

import java.util.Iterator;

import net.imglib2.RandomAccess;
import net.imglib2.img.Img;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 * 	Used data types: 
 * 		DataTable (original)
 * 		Iterator<DataRow>
 * 		ImgPlusValue<T>
 * 		ImgPlus<T> extends Img<T>
 * 		FloatMatrix1D
 * 
 * Reads data from DataTable 'data' (original structure) and returns one single time frame on demand. The
 * 	dimension of interest need to be given.
 * 
 * The data of each time frame is mapped as: img[0 ... width*height-1] = img.get(0,0 ... width,height); 
 * 		the first width elements are the first row of pixels and so on
 */
public class ReadData<T extends RealType<T>> implements Iterator<FloatMatrix1D> {
	/**
	 * redFrames counts frames returned so far; allFrames is the total across all rows.
	 */
	private int width, height, frames, tpos, redFrames, allFrames;
	private boolean nextImgAvailable; // is there data left that has not been read in
	private Img<T> curImageStack; // the current image that has been read in
	private Iterator<DataRow> orgDataIter;
	private final int icIndex, dimInd;
	
	
	/**
	 * Constructor for this object. Call next() to get the next single time frame,
	 * hasNext() returns false if there is no more frame
	 * 
	 * @param data ..original DataTable
	 * @param imageColumnIndex ...index of the image (in data structure) to equalise (probably always 0)
	 * @param dimIndex ...index of the dimension that holds the time frames
	 */
	ReadData(BufferedDataTable data, int imageColumnIndex, int dimIndex){
		icIndex = imageColumnIndex;
		dimInd = dimIndex;
		
		// The first pass only sums frame counts; a second iterator then reads the data.
		Iterator<DataRow> iter = data.iterator();
		while(iter.hasNext()){
			allFrames += ((ImgPlusValue<T>)iter.next().getCell(icIndex)).getImgPlus().dimension(dimInd);
		}
		
		orgDataIter = data.iterator();
		if( orgDataIter.hasNext() ){
			readNextStack();
		} else {
			// An empty table is rejected at construction.
			throw new IllegalArgumentException("Data is empty");
		}
	}

	
	/**
	 * returns the width of the current image stack
	 * @return width
	 */
	public int getWidth(){
		return width;
	}
	
	
	/**
	 * returns the height of the current image stack
	 * @return height
	 */
	public int getHeight(){
		return height;
	}
	
	/**
	 * returns the total number of frames of all images
	 * @return number of frames
	 */
	public int getNoOfFrames(){
		return allFrames;
	}
	
	
	/**
	 * returns current progress
	 * @return current progress
	 */
	public double getIterProgress(){
		if( 0 == frames){
			 return 0;
		} else {
			 return (double)redFrames/(double)allFrames;
		}
	}
	
	/**
	 * returns true if there is the next frame
	 */
	@Override
	public boolean hasNext() {	
		return nextImgAvailable;
	}
		
	
	/**
	 * returns next frame
	 */
	@Override
	public FloatMatrix1D next() {
		if( !nextImgAvailable ){
			// Past the end, an empty vector is returned instead of throwing.
			return new DenseFloatMatrix1D(0);
		}
		else{
			final FloatMatrix1D timeFrame = new DenseFloatMatrix1D( width*height );
			
			int pixel;
			
			// create an array with the position of the first voxel of the current frame in the image stack
			final int[] pos = new int[curImageStack.numDimensions()];
			// Dimensions other than 0, 1 and the frame dimension stay at index 0.
			pos[dimInd] = tpos;
	        final RandomAccess<T> cursor = curImageStack.randomAccess();
			
			// copy the current frame in the image stack to an array
	        for(int i=0; i<height; i++){
		        for(int j=0; j<width; j++){		            
		             // Row-major: the first width entries are the first row of pixels.
		             pixel = i*width+j;
		             pos[0] = j; pos[1] = i;
		             cursor.setPosition( pos );
		             final T val = cursor.get();	        
		             timeFrame.setQuick(pixel, val.getRealFloat());
		        }
	         }
					 
			// shift position for the next frame on the next call of next ()
			tpos++;
			redFrames++;
			
			// if there are no more frames to return, we might already need to read in the next blcok
			if( tpos >= frames && orgDataIter.hasNext() ){
				readNextStack();
			}
					
			// if there is no next block, you know it
			if( tpos >= frames && !orgDataIter.hasNext() ){
				nextImgAvailable = false;
			}
			
			return timeFrame;
		}
	}


	@Override
	public void remove() {
		//not necessary
	}
	
	/**
	 * readNextStack() changes the current Img to the next Img in the row
	 */
	private void readNextStack(){
		// set current Img to next Img
		curImageStack = ((ImgPlusValue<T>)orgDataIter.next().getCell(icIndex)).getImgPlus();
		
		// save dimensions of current stack
		width = (int)curImageStack.dimension(0);
		height = (int)curImageStack.dimension(1);
		frames = (int)curImageStack.dimension(dimInd);
			
		// A stack with zero frames does not set the flag; it keeps its previous value.
		if( frames > 0 ){
			nextImgAvailable = true;
		}
		
		// Frame reading restarts at index 0 for each newly loaded stack.
		tpos = 0;	
	}
}
