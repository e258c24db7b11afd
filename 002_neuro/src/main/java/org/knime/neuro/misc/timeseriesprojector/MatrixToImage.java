/*
 * Turns a matrix into a one-row table that holds one 3-D float image. Each matrix column is a
 * frame, and each matrix row is a pixel at index y times width plus x. The constructor does all
 * the work: it fills the image, stores it in the table and closes the container. After that,
 * getContainer only hands back the finished table.
 */
package org.knime.neuro.misc.timeseriesprojector;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.IOException;

import net.imglib2.RandomAccess;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.Axes;
import net.imglib2.meta.ImgPlus;
import net.imglib2.meta.axis.DefaultLinearAxis;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.real.FloatType;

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

    // set index of column to grab from
	private int m_colIndex = 0;
	// 2 = frames
    private int selectedDim = 2;
	
	/**
	 * The width, height and frame count must match the matrix layout: width times height rows, and
	 * no more columns than frames.
	 */
	MatrixToImage( ExecutionContext exec, DoubleMatrix2D matrix, int w, int h, int f, ImgPlusCellFactory imgCellFac ) {
		width = w;
    	height = h;
    	frames = f;
    	
		DataColumnSpecCreator c = new DataColumnSpecCreator("test",
				ImgPlusCell.TYPE);
		m_outSpec = new DataTableSpec(new DataColumnSpec[] { c.createSpec() });
		container = exec.createDataContainer(m_outSpec);
		
		// Create empty image
		int [] dim = new int[3];
		dim[0] = width; // Dimension x
		dim[1] = height; // Dimension y;
		dim[2] = frames;
		// The image is created as FloatType, so each double from the matrix loses precision when
		// it is cast to float.
		ImgPlus<FloatType> Img = new ImgPlus<FloatType>(new ArrayImgFactory().create(dim, new FloatType()));
		Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
		Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
		Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);
		
		// Create a cursor to write all pixel values
		RandomAccess<FloatType> ImgCursor = Img.randomAccess();
		int [] position = new int[3];
		// The loop runs over matrix.columns(), not frames. A matrix with more columns than f would
		// place the position outside the image.
		for (int fr = 0; fr < matrix.columns(); fr++) { // Loop over frames
			for (int i = 0; i < height; i++) { // and x an y
				for (int j = 0; j < width; j++) {
					position[0] = j;
					position[1] = i;
					position[2] = fr;
					ImgCursor.setPosition(position);
					// Example: with width 4, the pixel at x=1, y=2 reads matrix row 2*4+1 = 9 of
					// the current frame's column.
					ImgCursor.get().set((float) matrix.viewColumn(fr).getQuick(i*width + j));
				}
			}
		}

		// Write image to cell of data table
		try {
			// The single row gets the key "1", and the image column is named "test".
			this.container
					.addRowToTable(new DefaultRow("1", 
							imgCellFac.createCell(Img)));
		} catch (IOException e) {
			 // The IOException is wrapped unchecked because the constructor declares no checked
			 // exceptions.
			 throw new RuntimeException(e);
		}

		// After closing, the container can no longer take rows, so getContainer returns a finished
		// table.
		container.close();
	}
	
	public DataContainer getContainer() {
		return container;
	}

}
