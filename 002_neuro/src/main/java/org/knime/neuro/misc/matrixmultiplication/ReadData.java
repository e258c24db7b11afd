/*
 * Flattens every image in the table's first column into one float matrix with a row per pixel and
 * a column per frame. The constructor scans the table twice: first to total the frames along
 * dimension 2 and take width and height, then, in read, to copy each pixel. Images follow one
 * another along the column axis in table row order.
 */
package org.knime.neuro.misc.matrixmultiplication;

import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix2D;

import java.util.Iterator;

import net.imglib2.Cursor;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

public class ReadData<T extends RealType<T>> {

	private FloatMatrix2D matrix;
	private int width, height, frames;
	private int m_colIndex = 0;
	private int selectedDim = 2;
	
	ReadData(BufferedDataTable data) {

		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		frames = 0;
		width = 0; height = 0;

		// get the dimensions, the input should have the frames as z axis
		while (iter.hasNext()) {
			row = iter.next();
			ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(m_colIndex)).getImgPlus();
			frames += img.dimension(selectedDim);
			width = (int)img.dimension(0);
			// Width and height come from the last row, so all images must share them; an empty
			// table yields a 0x0 matrix.
			height = (int)img.dimension(1);
		}

		matrix = new DenseFloatMatrix2D(width * height, frames);
		read(data);
	}

	/*
	 * The width and the height will be interleaved to a single width axis (e.g. rows*width)
	 */
	private void read(BufferedDataTable data) {
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		int last_frames = 0, frame_offset = 0;

		while (iter.hasNext()) {
			// frame_offset is the sum of frames of earlier rows; with images of 10 and 5 frames,
			// the second image's frame 0 lands in column 10.
			frame_offset += last_frames;
			row = iter.next();
			ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(m_colIndex)).getImgPlus();
			final Cursor<T> imgCursor = img.localizingCursor();
			last_frames = (int) img.dimension(selectedDim);

			int pos[] = new int[img.numDimensions()];
			while (imgCursor.hasNext()) {
				imgCursor.fwd();
				imgCursor.localize(pos);
				matrix.setQuick(pos[1] * width + pos[0], frame_offset + pos[2],imgCursor.get().getRealFloat());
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
