package org.knime.neuro.vis.renamecomponents;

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
 * Same matrix layout as the overlay reader, in doubles, plus the row keys in table order.
 */
public class ReadData <T extends RealType<T>> {

	private DoubleMatrix2D matrix;
	private int width;
	private int height;
	private int frames;

	private int m_colIndex = 0; 	// Hard coded column index of the Img in every row.
    private int selectedDim = 2; // Third dimension for single slice selection

    private List<String> rownames;


	/**
	 * Reads the images of the table into a matrix with one column per frame.
	 */
	ReadData(final BufferedDataTable data) {

		/* Count the stack depth to determine matrix width
		 * and image size */
		Iterator<DataRow> iter = data.iterator();
        DataRow row = null;
        frames = 0;
        width = 0;
        height = 0;
		// Dimensions are taken from the last row, so all images must share width and height and
		// have at least three dimensions. An empty table gives an empty matrix.
		while (iter.hasNext()) {

			row = iter.next();
			ImgPlus<T> img =
					((ImgPlusValue<T>)row.getCell(m_colIndex)).getImgPlus();

			frames += (int)(img.dimension(2));
			width = (int)(img.dimension(0));
			height = (int)(img.dimension(1));
		}

		matrix = new DenseDoubleMatrix2D(width * height, frames);

		/* Read all the values in the input table and store them
		 * into the matrix */
		read(data);
	}

	/**
	 * Reads the data and stores it into the matrix, collecting the row keys
	 *
	 * @param data
	 *            Data to be converted.
	 */
	@SuppressWarnings("unchecked")
	private void read(final BufferedDataTable data) {

		// get iterator for the data table
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;

		int last_frames = 0;
		int frame_offset = 0;

		rownames = new ArrayList<String>();

		while (iter.hasNext()) {

			// Adds the previous row's frame count. For rows of 4 and 6 frames, the second row
			// starts at column 4.
			frame_offset += last_frames;
			row = iter.next();
			// Entry i belongs to table row i, not to matrix column i, when a row holds several
			// frames.
			rownames.add(row.getKey().toString());

			ImgPlus<T> img =
					((ImgPlusValue<T>)row.getCell(m_colIndex)).getImgPlus();
			Cursor<T> imgCursor = img.localizingCursor();
			last_frames = (int)(img.dimension(2));
			int[] pos = new int[img.numDimensions()];

			while (imgCursor.hasNext()) {
				imgCursor.fwd();
				imgCursor.localize(pos);

                // getRealFloat rounds every value to float precision before it is stored as a
                // double.
                matrix.setQuick(pos[1] * width + pos[0],
                		frame_offset + pos[2], imgCursor.get().getRealFloat());
			}
		}
	}

	public List<String> getRownames() {
		return rownames;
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
