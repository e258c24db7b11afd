/*
 * Turns a table of image rows into pixel-by-frame float matrices one block at a time, so a caller
 * can handle each block before loading the next. The constructor reads the first row's size and
 * picks one of two modes. Normally each table row is one block. A single image longer than 1000
 * frames is instead cut into consecutive frame ranges, read through a cursor on that one image.
 * readBlock dispatches on that mode, and getNames and nr_of_blocks report the block list set up in
 * the constructor.
 */
package org.knime.neuro.preprocessing.temporalfilter;

import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix2D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.imglib2.Cursor;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

/*
 * This class reads a data table by blocks (e.g., single rows), to avoid that we load the whole data into memory.
 * 
 */

public class BlockwiseReader<T extends RealType<T>>
{
	private BufferedDataTable data;

	private int width;

	private int height;

	private int frames;

	private int nr_of_blocks;

	public int nr_of_blocks()
	{
		return nr_of_blocks;
	}

	private int m_colIndex = 0;

	private int selectedDim = 2;

	private ImgPlus<T> img;

	private Cursor<T> imgCursor;

	private DataRow row;

	BlockwiseReader(BufferedDataTable table)
	{
		// initialize
		this.data = table;
		// get block dimensions
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		width = 0;
		height = 0;
		row = iter.next();
		// Width and height come from the first row only, and readBlock_normal lays out every row
		// with them, so all rows must share the same x and y size; an empty table fails on the
		// next() call above.
		long[] dimensions = ((ImgPlusValue) row.getCell(m_colIndex)).getDimensions();
		width = (int) dimensions[0];
		height = (int) dimensions[1];
		nr_of_blocks = (int) data.getRowCount();
		frames = (int) dimensions[2];

		int block_size = 1000;

		// a single long image is split into sub-blocks along the frame axis
		if(nr_of_blocks == 1 && frames > block_size)
		{
			// Integer division, so 2999 frames give 2 blocks; the loop gives each block frames /
			// nr_of_blocks frames and the last one the rest, here [1499, 1500].
			nr_of_blocks = frames / block_size;
			lengths = new ArrayList<Integer>();

			int block_length = frames / nr_of_blocks;
			int remaining = frames;

			for(int i = 0; i < nr_of_blocks; i++)
			{
				if(i < nr_of_blocks - 1)
					lengths.add(block_length);
				else
					lengths.add(remaining);
				remaining -= block_length;
			}

			img = ((ImgPlusValue) row.getCell(m_colIndex)).getImgPlus();
			imgCursor = img.localizingCursor();
			subblocks = true;
			System.out.println(lengths);
		}

		// Placeholder names; readBlock_normal replaces an entry with the row key once that block
		// is read.
		names = new ArrayList<String>();
		for(int i = 0; i < nr_of_blocks; i++)
			names.add("block " + i);
	}

	private List<Integer> lengths;

	private List<String> names;

	public List<String> getNames()
	{
		return names;
	}

	public FloatMatrix2D readBlock(int nr)
	{
		if(subblocks)
		{
			return readBlock_subblocks(nr);
		}
		else
		{
			return readBlock_normal(nr);
		}
	}

	private boolean subblocks = false;

	private FloatMatrix2D readBlock_subblocks(int nr)
	{
		FloatMatrix2D matrix = null;
		// A fresh cursor on each call lets blocks be read in any order; offset is the sum of the
		// lengths of the blocks before nr.
		imgCursor = img.localizingCursor();
		// count
		int offset = 0;
		for(int i = 0; i < nr; i++)
			offset += lengths.get(i);

		int fr = lengths.get(nr);
		matrix = new DenseFloatMatrix2D(width * height, fr);
		int[] pos = new int[img.numDimensions()];

		if(offset > 0)
		{
			// Skipping offset * width * height pixels reaches the block's first frame only because
			// the cursor visits whole frames one after another.
			imgCursor.jumpFwd(offset * width * height);
			imgCursor.localize(pos);
		}

		for(int i = 0; i < width * height * fr; i++)
		{
			imgCursor.fwd();
			imgCursor.localize(pos);
			// Matrix row is y * width + x, and the column is the frame counted from the block
			// start.
			matrix.setQuick(pos[1] * width + pos[0], pos[2] - offset, imgCursor.get().getRealFloat());
		}

		return matrix;
	}

	public int get_nr_of_blocks()
	{
		return nr_of_blocks;
	}

	private FloatMatrix2D readBlock_normal(int nr)
	{
		// get block dimensions
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		int counter = 0;
		FloatMatrix2D matrix = null;

		// Walks the table from its start on every call; if nr is not below the row count, the
		// result stays null.
		while(iter.hasNext())
		{
			row = iter.next();
			if(counter == nr)
			{
				names.set(nr, row.getKey().toString());
				ImgPlus<T> img = ((ImgPlusValue) row.getCell(m_colIndex)).getImgPlus();
				Cursor<T> imgCursor = img.localizingCursor();
				int fr = (int) img.dimension(2);
				matrix = new DenseFloatMatrix2D(width * height, fr);
				int[] pos = new int[img.numDimensions()];
				while(imgCursor.hasNext())
				{
					imgCursor.fwd();
					imgCursor.localize(pos);
					matrix.setQuick(pos[1] * width + pos[0], pos[2], imgCursor.get().getRealFloat());
				}
			}
			counter++;
		}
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
}
