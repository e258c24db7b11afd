/*
 * Packs a whole pixel-by-frame matrix into a table with one row and one column, holding a single
 * float image of width × height × frames. All the work happens in the constructor, which builds
 * the image, adds the row and closes the container. getContainer only hands back the finished
 * table.
 */
package org.knime.neuro.preprocessing.temporalfilter;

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

public class MatrixToImage<T extends RealType<T>>
{
	private BufferedDataContainer container;

	private DataTableSpec m_outSpec;

	private int height, width, frames;

	private int m_colIndex = 0;

	private int selectedDim = 2;

	MatrixToImage(final ExecutionContext exec, FloatMatrix2D matrix, int w, int h, int f, final ImgPlusCellFactory imgCellFac)
	{

		this.width = w;
		this.height = h;
		this.frames = f;

		// create the spec for ImgPlusCells
		DataColumnSpecCreator c = new DataColumnSpecCreator("test", ImgPlusCell.TYPE);
		// The single output column is named "test" and typed as an image cell, and the one row
		// below gets the key "1".
		m_outSpec = new DataTableSpec(new DataColumnSpec[]
		{ c.createSpec() });

		// create the container
		this.container = exec.createDataContainer(m_outSpec);

		// create the image
		int[] dim = new int[3];
		dim[0] = width;
		dim[1] = height;
		dim[2] = frames;
		ImgPlus<FloatType> Img = new ImgPlus<FloatType>(new ArrayImgFactory().create(dim, new FloatType()));
		Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
		Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
		Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);

		RandomAccess<FloatType> ImgCursor = Img.randomAccess();

		int[] position = new int[3];

		// The frame count comes from matrix.columns() rather than f, so the matrix must have no
		// more columns than f and at least width * height rows.
		for(int fr = 0; fr < matrix.columns(); fr++)
			for(int i = 0; i < height; i++)
				for(int j = 0; j < width; j++)
				{
					position[0] = j;
					position[1] = i;
					position[2] = fr;
					ImgCursor.setPosition(position);
					// Pixel (x, y) of frame fr is read from matrix row y * width + x, the layout
					// the readers produce.
					ImgCursor.get().set(matrix.viewColumn(fr).getQuick(i * width + j));
				}

		try
		{
			container.addRowToTable(new DefaultRow("1", new DataCell[]
			{ imgCellFac.createCell(Img) }));
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}

		container.close();
	}

	public DataContainer getContainer()
	{
		return container;
	}
}
