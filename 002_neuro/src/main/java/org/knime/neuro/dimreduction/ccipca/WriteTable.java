/*
 * Turns a matrix of component rows into a table of images, one row per component. For each of the
 * k components, X_to_table_movie picks a row of X through sorted_array, lays it out as a width by
 * height float image with a third axis of size 1, and adds it as an image cell under the key
 * "Component: v". The constructor fixes k, the image size and the cell factory, so every call
 * writes images of that same shape.
 */
package org.knime.neuro.dimreduction.ccipca;

import cern.colt.matrix.tdouble.DoubleMatrix2D;

import java.io.IOException;

import net.imglib2.RandomAccess;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.Axes;
import net.imglib2.meta.ImgPlus;
import net.imglib2.meta.axis.DefaultLinearAxis;
import net.imglib2.type.numeric.real.FloatType;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

public class WriteTable {

	private final int k;
	private final ExecutionContext exec;
	private final int width;
	private final int height;
	private ImgPlusCellFactory imgCellFac;

	WriteTable(int dimensions, ExecutionContext ex, int w, int h) {

		k = dimensions;
		exec = ex;
		imgCellFac = new ImgPlusCellFactory(exec);
		width = w;
		height = h;
	}

	/**
	 * Component v reads row sorted_array[0][v] of X, which must hold at least width*height values
	 * in row-major order; with width 4, pixel x=1, y=2 reads index 2*4+1 = 9.
	 */
	public BufferedDataTable X_to_table_movie(DoubleMatrix2D X,
			int[][] sorted_array, DataTableSpec spec) {

		BufferedDataContainer container = exec.createDataContainer(spec);
		RowKey key = null;

		int[] dim = new int[3];
		dim[0] = width;
		dim[1] = height;
		// third dimension
		dim[2] = 1;

		for (int v = 0; v < k; v++) {
			key = new RowKey("Component: " + v);
			ImgPlus<FloatType> resultImg = new ImgPlus<FloatType>(
					new ArrayImgFactory().create(dim, new FloatType()));
			resultImg.setAxis(new DefaultLinearAxis(Axes.X), 0);
			resultImg.setAxis(new DefaultLinearAxis(Axes.Y), 1);
			resultImg.setAxis(new DefaultLinearAxis(Axes.Z), 2);

			RandomAccess<FloatType> cursor = resultImg.randomAccess();

			int[] pos = new int[resultImg.numDimensions()];
			// Y is the outer loop and X the inner, matching that row-major index; pos[2] stays 0
			// because the Z axis has length 1.
			for (pos[1] = 0; pos[1] < height; pos[1]++) {
				for (pos[0] = 0; pos[0] < width; pos[0]++) {
					cursor.setPosition(pos);
					cursor.get().set(
							(float) X.viewRow(sorted_array[0][v]).getQuick(
									pos[1] * width + pos[0]));

				}
			}

			try {
				container
						.addRowToTable(new DefaultRow(key, new DataCell[] { imgCellFac
								.createCell(resultImg) }));
			} catch (IOException e) {
				// Any IOException from creating a cell stops building the table and surfaces as an
				// unchecked exception.
				throw new RuntimeException(e);
			}

		}

		// The container has to be closed before getTable can hand out the finished table.
		container.close();
		return container.getTable();
	}

}
