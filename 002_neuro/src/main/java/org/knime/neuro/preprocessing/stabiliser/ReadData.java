/*
 * Reads every image in one column of a table and hands it out one frame at a time, where a frame
 * is one plane along the chosen dimension flattened into a vector of width*height doubles. The
 * constructor first walks the whole table to total the frames, then opens a second iterator and
 * loads the first image. next copies the current plane and advances tpos, and readNextStack swaps
 * in the next row's image once the current one is used up. hasNext reports nextImgAvailable, which
 * is updated at the end of each next call.
 */
package org.knime.neuro.preprocessing.stabiliser;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;

import java.util.Iterator;

import net.imglib2.RandomAccess;
import net.imglib2.img.Img;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 * Iterator that gives access to a data series as defined by the Dataset (BufferedDataTable) of a node in KNIME
 * Every call "next" returns one frame
 *
 *
 * @param <T> datatype of the underlying data row (should be one of the correct RealType kind)
 */

public class ReadData<T extends RealType<T>> implements java.util.Iterator<DoubleMatrix1D> {
	
    private int width;
    private int height;
    private int frames;
    private int tpos, redFrames, allFrames;
    private boolean nextImgAvailable;
    private Img<T> curImageStack;
    private java.util.Iterator<DataRow> orgDataIter;
    private final int icIndex;
    private final int dimInd;
	
    ReadData(final BufferedDataTable data, int imageColumnIndex,
			int dimIndex) {
    	this.icIndex = imageColumnIndex;
    	this.dimInd = dimIndex;
    	// The first pass sums each image's extent along dimInd, so getNoOfFrames and
    	// getIterProgress know the total before any frame is read.
    	for(java.util.Iterator<DataRow> iter = data.iterator();iter.hasNext();)
    		allFrames += ((ImgPlusValue)iter.next().getCell(icIndex)).getImgPlus().dimension(dimInd);
		// A second iterator is needed because the first pass has exhausted the earlier one.
		orgDataIter = data.iterator();
		if(orgDataIter.hasNext()){
			readNextStack();
    	}else
    		throw new IllegalArgumentException("Data is empty");
	}
    public int getWidth(){
    	return this.width;
    }
    public int getHeight(){
    	return this.height;
    }
    public int getNoOfFrames(){
    	return this.allFrames;
    }
    /**
     * The fraction of all frames returned so far, e.g. 30 of 120 gives 0.25; it gives 0 while the
     * current image has no frames.
     */
    public double getIterProgress() {
    	if(frames == 0)
    		return 0.;
    	else
    		return(double)redFrames/(double)allFrames;
    }
    @Override
    public boolean hasNext() {
    	return nextImgAvailable;
    }
    @Override
    public DoubleMatrix1D next() {
    	if(!nextImgAvailable)
			return new DenseDoubleMatrix1D(0);
    	// Row-major layout puts pixel (x=j, y=i) at i*width+j, e.g. width 4, j=1, i=2 gives index
    	// 9.
    	DoubleMatrix1D timeFrame = new DenseDoubleMatrix1D(this.width*this.height);
    	// Dimensions 0 and 1 are read as x and y; any remaining dimension other than dimInd stays
    	// at 0.
    	final int[] pos = new int[this.curImageStack.numDimensions()];
		pos[this.dimInd] = tpos;
		final RandomAccess<T> cursor = this.curImageStack.randomAccess();
    	for (int i = 0; i < this.height; i++) {
			for (int j = 0; j < this.width; j++) {
				final int pixel = i*this.width + j;
				pos[0] = j;
				pos[1] = i;
				cursor.setPosition(pos);
				timeFrame.setQuick(pixel, cursor.get().getRealDouble());
			}
		}
    	tpos++;
    	redFrames++;
    	// When the current image is used up, the next row's image is loaded, which resets tpos to
    	// 0.
    	if(tpos >= this.frames && orgDataIter.hasNext()){
			readNextStack();
		}
    	// This is only true when no rows remain and the current image is spent, which ends the
    	// iteration.
    	if(tpos >= this.frames && !orgDataIter.hasNext()){
    		nextImgAvailable = false;
    	}
    	return timeFrame;
    }
    @Override
    public void remove() {
		
    }
    /**
     * Width, height and frame count are replaced with the new image's values. nextImgAvailable is
     * set here only when the image has frames and is never cleared here.
     */
    private void readNextStack(){
    	this.curImageStack = ((ImgPlusValue)orgDataIter.next().getCell(icIndex))
			.getImgPlus();
		this.width = (int)curImageStack.dimension(0);
    	this.height = (int)curImageStack.dimension(1);
    	this.frames = (int)curImageStack.dimension(dimInd);
    	if (this.frames > 0) {
			this.nextImgAvailable = true;
		}
    	this.tpos = 0;
    }

}
