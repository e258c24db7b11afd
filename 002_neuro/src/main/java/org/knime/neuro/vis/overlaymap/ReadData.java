package org.knime.neuro.vis.overlaymap;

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
 * Flattens a table of image stacks into one matrix: each row is a pixel at y * width + x, and each
 * column is one frame, counting frames across all table rows in table order.
 */
public class ReadData <T extends RealType<T>> {

	private FloatMatrix2D matrix;
	private int width;
	private int height;
	private int frames;

	private int m_colIndex = 0; 	// Hard coded column index of the Img in every row.
    private int selectedDim = 2; // Third dimension for single slice selection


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
		// Width and height come from the last row, so every image must share them. An empty table
		// leaves a 0 x 0 matrix.
		while (iter.hasNext()) {

			row = iter.next();
			ImgPlus<T> img =
					((ImgPlusValue<T>)row.getCell(m_colIndex)).getImgPlus();

			frames += (int)(img.dimension(2));
			width = (int)(img.dimension(0));
			height = (int)(img.dimension(1));
		}

		matrix = new DenseFloatMatrix2D(width * height, frames);

		/* Read all the values in the input table and store them
		 * into the matrix */
		read(data);
	}

	/**
	 * Reads the data and stores it into the matrix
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

		while (iter.hasNext()) {

			// The offset is the total frame count of the earlier rows. For rows with 5 and 3
			// frames, the second row fills columns 5 to 7.
			frame_offset += last_frames;
			row = iter.next();
			ImgPlus<T> img =
					((ImgPlusValue<T>)row.getCell(m_colIndex)).getImgPlus();
			Cursor<T> imgCursor = img.localizingCursor();
			last_frames = (int)(img.dimension(2));
			int[] pos = new int[img.numDimensions()];

			while (imgCursor.hasNext()) {
				imgCursor.fwd();
				imgCursor.localize(pos);

                // pos[2] needs images with at least three dimensions. For example, with width 4
                // the pixel (x=1, y=2) goes to matrix row 9.
                matrix.setQuick(pos[1] * width + pos[0],
                		frame_offset + pos[2], imgCursor.get().getRealFloat());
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
