/*
 * Turns a pixel-by-frame matrix back into one float image stack and stores it as the only cell of
 * a one-row, one-column table. The constructor does all the work and closes the container at the
 * end, so getContainer returns a finished table.
 */
package org.knime.neuro.misc.matrixmultiplication;

import cern.colt.matrix.tfloat.FloatMatrix2D;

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
	
	private int height, width, frames;
	private int m_colIndex = 0;
	private int selectedDim = 2;
	
	/**
	 * w and h must match the layout the matrix rows were built with, and the matrix needs at least
	 * w*h rows; f sets the image depth while the frame loop runs over matrix.columns(), so the two
	 * must agree or positions fall outside the image.
	 */
	MatrixToImage(ExecutionContext exec, FloatMatrix2D matrix, int w, int h, int f, ImgPlusCellFactory imgCellFac) {
		
		width = w;
		height = h;
		frames = f;
		
		DataColumnSpecCreator c = new DataColumnSpecCreator("movies", ImgPlusCell.TYPE);
		m_outSpec = new DataTableSpec(new DataColumnSpec[] { c.createSpec() });
		container = exec.createDataContainer(m_outSpec);

		// set up the resulting image
		int[] dim = new int[3];
		dim[0] = width; dim[1] = height; dim[2] = frames;// setting image size
		ImgPlus<FloatType> Img = new ImgPlus<FloatType>(new ArrayImgFactory<FloatType>().create(dim, new FloatType()));
		Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
		Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
		Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);
		final RandomAccess<FloatType> ImgCursor = Img.randomAccess();
		
		// write the data from the input matrix to the image
		int[] position = new int[3];
		for (int fr = 0; fr < matrix.columns(); fr++) {
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					position[0] = j;	position[1] = i;	position[2] = fr;
					ImgCursor.setPosition(position);
					// Matrix row i*width+j holds pixel x=j, y=i, the same layout ReadData writes;
					// with width 3, pixel (2,1) comes from row 5.
					ImgCursor.get().set(matrix.viewColumn(fr).getQuick(i*width+j));
				}
			}
		}

		// add the filled image stack to the output container
		try {
			container.addRowToTable(new DefaultRow("1", new DataCell[] { imgCellFac.createCell(Img) }));
		} catch (IOException e) {
			// A failure to create the image cell is rethrown unchecked, aborting execution.
			throw new RuntimeException(e);
		}

		// Closing here lets the caller call getTable on the container.
		container.close();		
	}
	
	public DataContainer getContainer() {
		return container;
	}
}
