/*
 * Turns a pixel-by-frame matrix back into one float image and wraps it in a table of one row and
 * one column. Matrix row i * width + j becomes the pixel at x = j, y = i, and column fr becomes
 * frame fr on the Z axis. The constructor does all the work and closes the container, so
 * getContainer only hands back the finished table.
 */
package org.knime.neuro.dimreduction.samplingpca;

import cern.colt.matrix.tdouble.DoubleMatrix2D;

import java.io.IOException;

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
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

public class MatrixToImage<T extends RealType<T>> {
	private BufferedDataContainer container;
	private DataTableSpec m_outSpec;
	private int height;
	private int width;
	private int frames;

	private int m_colIndex = 0;
	private int selectedDim = 2;

	MatrixToImage(ExecutionContext exec, DoubleMatrix2D matrix, int w, int h,
			int f, ImgPlusCellFactory imgCellFac) {
		width = w;
		height = h;
		frames = f;

		DataColumnSpecCreator c = new DataColumnSpecCreator("test",
				ImgPlusCell.TYPE);
		m_outSpec = new DataTableSpec(new DataColumnSpec[] { c.createSpec() });
		container = exec.createDataContainer(m_outSpec);

		int[] dim = new int[3];
		dim[0] = width;
		dim[1] = height;
		// frames must be at least matrix.columns() and the matrix needs at least width * height
		// rows, or the writes below leave the image or the matrix.
		dim[2] = frames;

		ImgPlus<FloatType> Img = new ImgPlus<FloatType>(
				new ArrayImgFactory().create(dim, new FloatType()));

		// Set Axis of image
		Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
		Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
		Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);

		RandomAccess<FloatType> ImgCursor = Img.randomAccess();

		int[] position = new int[3];

		int fr = 0;
		// create the frames
		for (fr = 0; fr < matrix.columns(); fr++) {
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					position[0] = j;
					position[1] = i;
					position[2] = fr;
					ImgCursor.setPosition(position);
					// Example with width 4: matrix row 9 of column 2 lands at x = 1, y = 2, frame
					// 2.
					ImgCursor.get().set(
							(float) matrix.viewColumn(fr).getQuick(
									i * width + j));
				}
			}

		}

		try {
			container.addRowToTable(new DefaultRow("1",
					new DataCell[] { imgCellFac.createCell(Img) }));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// After closing, the container can be read as a table but takes no more rows.
		container.close();
	}

	public DataContainer getContainer() {
		return container;
	}
}
