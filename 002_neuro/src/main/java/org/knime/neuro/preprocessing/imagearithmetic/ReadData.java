package org.knime.neuro.preprocessing.imagearithmetic;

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
 * Iterates frame by frame over all image stacks of a table, returning each
 * frame as a flat vector.
 * 
 * @param <T>
 *            pixel type of the images
 */
public class ReadData<T extends RealType<T>> implements Iterator<FloatMatrix1D> {

	/**
	 * tpos is the frame within the current stack and frames is that stack's count. redFrames
	 * counts frames returned so far and allFrames is the total over all rows.
	 */
	private int width, height, frames, tpos, redFrames, allFrames;

	private boolean nextImgAvailable;

	private Img<T> curImageStack;

	private Iterator<DataRow> orgDataIter;

	// ------------------------------------------
	// private constants
	// ------------------------------------------

	/** The index of the image column to read in the input table. */
	private final int icIndex;

	private final int dimInd;

	// ----------------------------------------------------------
	// public methods
	// ----------------------------------------------------------

	/**
	 * @param data
	 *            The data tables which contains all the images.
	 * @param imageColumnIndex
	 *            The Index of the column that contains the image.
	 * @param dimIndex
	 *            The Index of the dimension in all images (e.g. 2 for
	 *            ImgPlus&lt;...&gt; image = new
	 *            ImgPlus&lt;...&gt;(ArrayImgs.floats(w, h, frames)))
	 */
	ReadData(final BufferedDataTable data, final int imageColumnIndex,
			final int dimIndex) {

		super();

		// save indices
		this.icIndex = imageColumnIndex;
		this.dimInd = dimIndex;

		Iterator<DataRow> iter = data.iterator();

		while (iter.hasNext()) {

			// A first pass sums dimension dimInd over every row to get the total frame count. A
			// second iterator is then used for reading.
			this.allFrames = this.allFrames
					+ (int) ((ImgPlusValue<T>) iter.next().getCell(icIndex))
							.getImgPlus().dimension(dimInd);
		}

		orgDataIter = data.iterator();

		// read first image
		if (orgDataIter.hasNext()) {
			// Width and height come from the first stack. They are overwritten whenever a later
			// stack is loaded.
			readNextStack();
		} else {
			// An empty table is rejected, so width and height always come from a real stack.
			throw new IllegalArgumentException("Data is empty");
		}
	}

	/**
	 * @return image width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return image height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return number of frames from all images added together
	 */
	public int getNoOfFrames() {
		return allFrames;
	}

	/**
	 * @return the progress as percentage (0 to 1).
	 */
	public double getIterProgress() {
		if (frames == 0) {
			return 0;
		}
		// For example, 30 of 120 frames read gives 0.25.
		return (double) this.redFrames / allFrames;
	}

	// ----------------------------------------------------------- //
	// implemented methods from the Iterator interface
	// ----------------------------------------------------------- //

	/**
	 * @return Either true if there is another frame or false if all
	 *         images are read.
	 */
	@Override
	public boolean hasNext() {
		return this.nextImgAvailable;
	}

	/**
	 * @return The next single image from an image stack.
	 */
	@Override
	public FloatMatrix1D next() {

		if (!this.nextImgAvailable) {
			// After the end, an empty vector is returned instead of throwing.
			return new DenseFloatMatrix1D(0);
		}
		FloatMatrix1D timeFrame = new DenseFloatMatrix1D(width * height);
		// One entry per image dimension. The frame index goes to dimInd, and further dimensions
		// stay at 0.
		int[] pos = new int[curImageStack.numDimensions()];
		pos[this.dimInd] = this.tpos;
		int pixel;


		RandomAccess<T> cursor = curImageStack.randomAccess();

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// Row-major flattening: x=3, y=2 in a 10-wide frame lands at index 23.
				pixel = i * width + j;
				pos[0] = j;
				pos[1] = i;
				
				cursor.setPosition(pos);
				timeFrame.setQuick(pixel, cursor.get().getRealFloat());
			}
		}

		this.tpos++;
		this.redFrames++;
		// Once past the current stack's last frame, load the next row if one exists.
		if (this.tpos >= this.frames) {

			if (orgDataIter.hasNext()) {
				// next stack
				readNextStack();
			}
		}

		// The end is reached only when the current stack is used up and no rows remain.
		if ((this.tpos >= frames) && !orgDataIter.hasNext()) {
			// no data left
			this.nextImgAvailable = false;
		}

		return timeFrame;
	}

	/**
	 * Not implemented yet.
	 */
	@Override
	public void remove() {
	}

	private void readNextStack() {
		this.curImageStack = ((ImgPlusValue<T>) orgDataIter.next()
				.getCell(icIndex)).getImgPlus();

		this.width = (int) this.curImageStack.dimension(0);
		this.height = (int) this.curImageStack.dimension(1);
		this.frames = (int) this.curImageStack.dimension(this.dimInd);

		// nextImgAvailable is set only for stacks with at least one frame and is never reset here.
		if (this.frames > 0) {

			this.nextImgAvailable = true;

		}

		// start from scratch
		this.tpos = 0;
	}
}
