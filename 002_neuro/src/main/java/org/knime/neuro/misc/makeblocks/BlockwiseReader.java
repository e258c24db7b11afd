/*
 * Serves a movie stored as images in the first table column as blocks, each a float matrix with
 * one row per pixel position (y * width + x) and one column per frame. The constructor picks the
 * mode: a table with a single image longer than block_size is cut into sub blocks whose frame
 * counts go into lengths; otherwise each row is one block. readBlock(nr) dispatches to the
 * matching reader, for nr from 0 to get_nr_of_blocks() - 1.
 */
package org.knime.neuro.misc.makeblocks;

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

/** reading and providing requested movie blocks
 * 
 *
 */
public class BlockwiseReader<T extends RealType<T>> {
	
	private BufferedDataTable data;
	private int width; 
	private int height;
	private int frames;
	private int nr_of_blocks;



	private List <Integer> lengths;
	private boolean subblocks = false;

	public int nr_of_blocks() {
		return nr_of_blocks;
	}

	private int m_colIndex = 0;
	private int selectedDim = 2;
	private ImgPlus<T> img;
	private Cursor<T> imgCursor;
	private DataRow row;


	/**
	 * A single-row table holding more than block_size frames is split into
	 * sub blocks of that one image; otherwise every row is one block.
	 */
	BlockwiseReader(BufferedDataTable table, int block_size) {
		data = table;

		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		width = 0;
		height = 0;


		// The first row is read without a hasNext check, so the table needs at least one row; its
		// X and Y sizes are used for every block.
		row = iter.next();
		long[] dimensions =  ((ImgPlusValue<T>) row.getCell(m_colIndex)).getDimensions();
		width = (int) dimensions[0];
		height = (int) dimensions[1];
		nr_of_blocks = data.getRowCount();

		frames = (int) dimensions[2];

		if (nr_of_blocks == 1 && frames > block_size) {
			// Integer division floors the count, so blocks can be longer than block_size: 2501
			// frames with block_size 1000 give 2 blocks of 1250 and 1251 frames, the last taking
			// the rest.
			nr_of_blocks  = frames / block_size;  


			lengths = new ArrayList<Integer>();

			int block_length = frames /nr_of_blocks;
			int remaining = frames;

			// the last block takes the remaining frames
			for (int i = 0; i<nr_of_blocks; i++) {
				if (i<nr_of_blocks-1) lengths.add(block_length);
				else lengths.add(remaining);
				remaining = remaining - block_length;
			}

			img = ((ImgPlusValue<T>) row.getCell(m_colIndex)).getImgPlus(); 
			imgCursor = img.localizingCursor();
			subblocks = true;
			System.out.println(lengths);
			return;

		}
	}

	public FloatMatrix2D readBlock(int nr) {
		if (subblocks) return  readBlock_subblocks(nr);
		return readBlock_normal(nr);
	}

	private FloatMatrix2D readBlock_subblocks(int nr) {
		FloatMatrix2D matrix = null;
		imgCursor = img.localizingCursor();

		int offset = 0;
		for (int i = 0; i<nr; i++) {
			offset += lengths.get(i);
		}

		int fr = lengths.get(nr);

		matrix = new DenseFloatMatrix2D(width * height , fr);
		int[] pos = new int[img.numDimensions()];

		if (offset > 0) { 
			// Skipping offset whole frames leaves the cursor just before the block's first pixel,
			// and pos[2] - offset maps the image frame to a matrix column from 0; this counts on
			// the cursor moving X fastest and frames slowest.
			imgCursor.jumpFwd(offset * width * height);
			imgCursor.localize(pos);
		}

		for (int i = 0; i<width * height * fr; i++) {


			imgCursor.fwd();
			imgCursor.localize(pos);
			matrix.setQuick(pos[1] * width + pos[0], pos[2]-offset,
					imgCursor.get().getRealFloat());	
		}

		return matrix;
	}

	public int get_nr_of_blocks() {
		return nr_of_blocks;
	}

	private FloatMatrix2D readBlock_normal(int nr) {
		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		int counter = 0;
		FloatMatrix2D matrix = null;
		while (iter.hasNext()) {

			row = iter.next();
			// Only row nr is copied, though the loop walks the whole table; for nr past the last
			// row the method returns null.
			if (counter == nr) {
				ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(m_colIndex))
						.getImgPlus();
				Cursor<T> imgCursor = img.localizingCursor();
				int fr = (int) img.dimension(2);

				matrix = new DenseFloatMatrix2D(width * height , fr);
				int[] pos = new int[img.numDimensions()];
				while (imgCursor.hasNext()) {
					imgCursor.fwd();
					imgCursor.localize(pos);
					matrix.setQuick(pos[1] * width + pos[0], pos[2],
							imgCursor.get().getRealFloat());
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
