/*
 * Loads every image row of a table into one pixel-by-frame matrix, joining the rows' frames in
 * table order. The constructor first scans the table to size the matrix, and then read fills it.
 * The whole data set is held in memory at once.
 */
package org.knime.neuro.preprocessing.temporalfilter;

import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix2D;

import java.util.Iterator;

import net.imglib2.Cursor;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

public class ReadData<T extends RealType<T>>
{
	private FloatMatrix2D matrix;

	private int width;

	private int height;

	private int frames;

	private int m_colIndex = 0;

	private int selectedDim = 2;

	ReadData(BufferedDataTable data)
	{
		// get image dimensions
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		frames = 0;
		width = 0;
		height = 0;
		while(iter.hasNext())
		{
			row = iter.next();
			ImgPlus<T> img = ((ImgPlusValue) row.getCell(m_colIndex)).getImgPlus();
			frames += img.dimension(2);
			width = (int) img.dimension(0);
			// Width and height end up taken from the last row, so all rows must share them; an
			// empty table leaves a 0 × 0 matrix.
			height = (int) img.dimension(1);
		}

		// initialize
		matrix = new DenseFloatMatrix2D(width * height, frames);

		read(data);
	}

	private void read(BufferedDataTable data)
	{
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		int last_frames = 0;
		int frame_offset = 0;
		while(iter.hasNext())
		{
			// Each row starts after the sum of the earlier rows' frame counts: rows of 100 and 50
			// frames fill columns 0–99 and 100–149.
			frame_offset = frame_offset + last_frames;
			row = iter.next();
			ImgPlus<T> img = ((ImgPlusValue) row.getCell(m_colIndex)).getImgPlus();
			Cursor<T> imgCursor = img.localizingCursor();
			last_frames = (int) img.dimension(2);
			int[] pos = new int[img.numDimensions()];
			while(imgCursor.hasNext())
			{
				imgCursor.fwd();
				imgCursor.localize(pos);
				matrix.setQuick(pos[1] * width + pos[0], frame_offset + pos[2], imgCursor.get().getRealFloat());
			}
		}
	}

	public FloatMatrix2D getMatrix()
	{
		return matrix;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getFrames()
	{
		return frames;
	}
}
