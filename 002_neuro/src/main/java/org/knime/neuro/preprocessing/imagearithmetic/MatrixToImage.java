/*
 * Turns a pixel-by-frame float matrix back into a table of float image stacks, with one row per
 * entry of the given lengths and names. Consecutive runs of matrix columns become the z planes of
 * each stack, and each stack gets X, Y and Z axes. The container is closed once all rows are
 * added, so getContainer returns a finished table.
 */
package org.knime.neuro.preprocessing.imagearithmetic;

import cern.colt.matrix.tfloat.FloatMatrix2D;

import java.io.IOException;
import java.util.List;

import net.imglib2.RandomAccess;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.Axes;
import net.imglib2.meta.ImgPlus;
import net.imglib2.meta.axis.DefaultLinearAxis;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.real.FloatType;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.DataContainer;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

public class MatrixToImage<T extends RealType<T>> {

	private BufferedDataContainer container;
	private DataTableSpec m_outSpec;
	private int height, width;

	private int m_colIndex = 0;

	private int selectedDim = 2;

	/**
	 * Splits the columns (frames) of the matrix into image stacks of the given
	 * lengths and writes each stack as one row into a data container.
	 * 
	 */
	MatrixToImage(ExecutionContext exec, FloatMatrix2D matrix, int w, int h,
			List<Integer> lengths, List<String> names,
			ImgPlusCellFactory imgCellFactory) throws CanceledExecutionException {

		this.width = w;
		this.height = h;

		// The output has a single column named "movies" that holds image cells.
		DataColumnSpecCreator c = new DataColumnSpecCreator("movies", ImgPlusCell.TYPE);
		m_outSpec = new DataTableSpec(new DataColumnSpec[] { c.createSpec() });

		container = exec.createDataContainer(m_outSpec);

		// This is the first matrix column of the current block; with lengths [3, 2], block 0 reads
		// columns 0 to 2 and block 1 reads columns 3 and 4.
		int offset = 0;

		// lengths and names are read at the same index, so names needs at least as many entries as
		// lengths.
		for (int block = 0; block < lengths.size(); block++) { // for blocks

			int[] dim = new int[3];
			dim[0] = width;
			dim[1] = height;
			dim[2] = lengths.get(block);
			ImgPlus<FloatType> Img = new ImgPlus<FloatType>(
					new ArrayImgFactory().create(dim, new FloatType()));
			Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
			Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
			Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);

			// create a Cursor on img
			RandomAccess<FloatType> ImgCursor = Img.randomAccess();

			// make a position for the cursor
			int[] position = new int[3];

			for (int fr = 0; fr < lengths.get(block); fr++) {

				for (int i = 0; i < height; i++) {
					for (int j = 0; j < width; j++) {

						position[0] = j;
						position[1] = i;
						position[2] = fr;
						ImgCursor.setPosition(position);

						// Row i*width + j mirrors the layout ReadData uses when flattening a
						// frame, so each value lands back at x = j, y = i.
						ImgCursor.get().set(matrix.getQuick(i * width + j, offset + fr));

					}
				}

			}

			offset = offset + lengths.get(block);

			// add Image to cell no. block

			try {

				container.addRowToTable(new DefaultRow(names.get(block),
						new DataCell[] { imgCellFactory.createCell(Img) }));

			} catch (IOException e) {

				// The IOException is rethrown unchecked, since this constructor declares no
				// IOException.
				throw new RuntimeException(e);

			}

			try {

				exec.checkCanceled();
				// Progress is set after each block's row is added, so it reaches (n-1)/n after the
				// last of n blocks.
				exec.setProgress((float) block / (float) lengths.size());

			} catch (CanceledExecutionException e) {

				throw e;

			}

		} // ---end for blocks ---

		// The container must be closed before the node model calls getTable on it.
		container.close();

	}

	// -----------------------------------
	// getter methods:
	// -----------------------------------

	public DataContainer getContainer() {
		return container;
	}

}
