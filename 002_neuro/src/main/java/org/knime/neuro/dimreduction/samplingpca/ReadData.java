/*
 * Loads every image row of a table into one dense matrix with a row per pixel (y * width + x) and
 * a column per frame, placing each row's frames after the previous row's. The constructor first
 * sums the frame counts to size the matrix, then read fills it in a second pass.
 */
package org.knime.neuro.dimreduction.samplingpca;

import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;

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

	private int m_colIndex = 0;
	private int selectedDim = 2;

	public ReadData(BufferedDataTable data) {
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		frames = 0;
		width = 0;
		height = 0;

		// read the total number of frames in all data rows
		while (iter.hasNext()) {
			row = iter.next();
			long[] dimensions = ((ImgPlusValue<T>) row.getCell(m_colIndex))
					.getDimensions();
			frames += (int) dimensions[2];
			width = (int) dimensions[0];
			// Width and height end up taken from the last row; all rows are assumed to share them.
			height = (int) dimensions[1];
		}

		matrix = new DenseDoubleMatrix2D(width * height, frames);
		read(data);
	}

	private void read(BufferedDataTable data) {

		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		int last_frames = 0;
		int frame_offset = 0;
		while (iter.hasNext()) {
			// Columns used by earlier rows: with rows of 100 and 50 frames the matrix has 150
			// columns, and the second row's frame 0 lands in column 100.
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
				matrix.setQuick(pos[1] * width + pos[0],
						frame_offset + pos[2], imgCursor.get().getRealFloat());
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
