/*
 * Serves a table of 3-D image cells as a series of pixel-by-frame matrices, one block at a time,
 * so callers never hold the whole stack. The constructor reads width, height and frame count from
 * the first row and picks one of two modes: one block per table row, or, when the table holds a
 * single image longer than 1000 frames, consecutive frame ranges of that image. readBlock
 * dispatches on that choice. Each block has one row per pixel (y * width + x) and one column per
 * frame of the block.
 */
package org.knime.neuro.dimreduction.samplingpca;

import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.imglib2.Cursor;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

public class BlockwiseReader<T extends RealType<T>> {

	private BufferedDataTable data;
	private int width;
	private int height;
	private int frames;

	/**
	 * Count of blocks readBlock accepts: the table row count, or in sub-block mode the count of
	 * frame ranges.
	 */
	private int nr_of_blocks;
	/**
	 * Frame count of each sub-block, in order; only filled in sub-block mode.
	 */
	private List<Integer> lengths;
	private boolean subblocks = false;

	public int nr_of_blocks() {
		return nr_of_blocks;
	}

	private int m_colIndex = 0;
	private int selectedDim = 2;

	BlockwiseReader(BufferedDataTable table) {
		data = table;

		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		width = 0;
		height = 0;

		// read width, height and number of frames from the first block
		row = iter.next();
		// The table needs at least one row, since the first is read without a check; later rows
		// are assumed to share its width and height.
		long[] dimensions = ((ImgPlusValue<T>) row.getCell(m_colIndex))
				.getDimensions();
		width = (int) dimensions[0];
		height = (int) dimensions[1];
		nr_of_blocks = data.getRowCount();
		frames = (int) dimensions[2];
		int block_size = 1000;

		// a single long image is split into sub-blocks of frames
		if (nr_of_blocks == 1 && frames > block_size) {

			// Integer division: 3500 frames give 3 blocks of 1166, and the last takes the
			// remainder, so lengths become [1166, 1166, 1168] and always sum to frames.
			nr_of_blocks = frames / block_size;
			lengths = new ArrayList<Integer>();
			int block_length = frames / (nr_of_blocks);
			int remaining = frames;
			for (int i=0; i<nr_of_blocks; i++) {
				if (i < nr_of_blocks - 1) {
					lengths.add(block_length);
				} else {
					lengths.add(remaining);
				}
				remaining -= block_length;
			}
			subblocks = true;

			System.out.println(lengths);
		}
	}

	public DoubleMatrix2D readBlock(int nr) {
		if (subblocks) {
			return readBlock_subblocks(nr);
		}
		return readBlock_normal(nr);
	}

	private DoubleMatrix2D readBlock_subblocks(int nr) {

		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		DoubleMatrix2D matrix = null;
		while (iter.hasNext()) {
			row = iter.next();
			ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(m_colIndex))
					.getImgPlus();
			Cursor<T> imgCursor = img.localizingCursor();

			// offset is the first frame of block nr, the sum of the lengths before it.
			int offset = 0;
			for (int i=0; i<nr; i++) {
				offset = offset + lengths.get(i);
			}
			int fr = lengths.get(nr);
			matrix = new DenseDoubleMatrix2D(width * height, fr);

			int[] pos = new int[img.numDimensions()];
			if (offset > 0) {
				// A fresh cursor sits before the first element and walks x fastest, then y, then
				// frame, so skipping offset whole frames leaves the next fwd on the first pixel of
				// frame offset.
				imgCursor.jumpFwd(offset * width * height);
				imgCursor.localize(pos);
			}
			for (int i=0; i < width * height * fr; i++) {
				imgCursor.fwd();
				imgCursor.localize(pos);
				// Subtracting offset maps the image frame to column 0..fr-1 of this block.
				matrix.setQuick(pos[1] * width + pos[0], pos[2] - offset,
						imgCursor.get().getRealFloat());
			}
		}

		return matrix;
	}

	public int get_nr_of_blocks() {
		return nr_of_blocks;
	}

	private DoubleMatrix2D readBlock_normal(int nr) {

		Iterator<DataRow> iter = data.iterator();
		DataRow row = null;
		int counter = 0;
		DoubleMatrix2D matrix = null;
		while (iter.hasNext()) {
			row = iter.next();

			// Every row is iterated but only the nr-th is copied; an nr outside the row range
			// returns null.
			if (counter == nr) {
				ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(m_colIndex))
						.getImgPlus();
				Cursor<T> imgCursor = img.localizingCursor();
				int fr = (int) img.dimension(2);
				matrix = new DenseDoubleMatrix2D(width * height, fr);
				int[] pos = new int[img.numDimensions()];
				while (imgCursor.hasNext()) {
					imgCursor.fwd();
					imgCursor.localize(pos);
					matrix.setQuick(pos[1] * width + pos[0], pos[2], imgCursor
							.get().getRealFloat());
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
