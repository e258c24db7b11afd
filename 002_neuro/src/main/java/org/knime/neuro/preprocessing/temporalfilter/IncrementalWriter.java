/*
 * Writes filtered blocks back into a table with the same column names and types as the input
 * table. Each write_block call turns one pixel-by-frame matrix into a float image and takes the
 * next input row. It then emits a row with that row's key, the new image in column 0 and the other
 * cells copied over. Blocks must therefore be written in input row order, and getContainer is
 * called once at the end.
 */
package org.knime.neuro.preprocessing.temporalfilter;

import cern.colt.matrix.tfloat.FloatMatrix2D;

import java.io.IOException;
import java.util.Iterator;

import net.imglib2.RandomAccess;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.Axes;
import net.imglib2.meta.ImgPlus;
import net.imglib2.meta.axis.DefaultLinearAxis;
import net.imglib2.type.numeric.real.FloatType;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

public class IncrementalWriter
{
	private BufferedDataContainer container;

	private int width;

	private int height;

	private DataTableSpec m_outSpec;

	private ImgPlusCellFactory CellFactory;

	private BufferedDataTable table;

	private Iterator iter;

	IncrementalWriter(int w, int h, final ImgPlusCellFactory imgCellFactory, ExecutionContext exec, BufferedDataTable tab)
	{
		this.CellFactory = imgCellFactory;
		this.width = w;
		this.height = h;
		this.table = tab;

		DataColumnSpec[] allColSpecs = new DataColumnSpec[tab.getDataTableSpec().getNumColumns()];
		for(int i = 0; i < allColSpecs.length; i++)
		{
			allColSpecs[i] = new DataColumnSpecCreator(tab.getDataTableSpec().getColumnSpec(i).getName(), tab
					.getDataTableSpec().getColumnSpec(i).getType()).createSpec();
		}
		m_outSpec = new DataTableSpec(allColSpecs);

		// create the container
		container = exec.createDataContainer(m_outSpec);
		// All write_block calls share this one iterator, and each call advances it by one row.
		iter = table.iterator();
	}

	public void write_block(FloatMatrix2D matrix, int block_length, String block_name)
	{
		// create the image
		int[] dim = new int[3];
		dim[0] = width;
		dim[1] = height;
		dim[2] = block_length;
		ImgPlus<FloatType> Img = new ImgPlus<FloatType>(new ArrayImgFactory().create(dim, new FloatType()));
		Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
		Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
		Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);

		RandomAccess<FloatType> ImgCursor = Img.randomAccess();

		int[] position = new int[3];

		for(int fr = 0; fr < block_length; fr++)
			for(int i = 0; i < height; i++)
				for(int j = 0; j < width; j++)
				{
					position[0] = j;
					position[1] = i;
					position[2] = fr;
					ImgCursor.setPosition(position);
					// Reads matrix row y * width + x and column fr, the layout the readers
					// produce; the matrix needs at least block_length columns.
					ImgCursor.get().set(matrix.getQuick(i * width + j, fr));
				}

		try
		{
			// back to a row
			DataRow row = (DataRow) iter.next();

			DataCell[] cells = new DataCell[table.getDataTableSpec().getNumColumns()];
			cells[0] = CellFactory.createCell(Img);

			for(int i = 1; i < cells.length; i++)
				cells[i] = row.getCell(i);

			DataRow new_row = new DefaultRow(row.getKey(), cells);
			container.addRowToTable(new_row);
		}
		catch(IOException e) 
		{
			// The IOException from creating the cell is rethrown unchecked because write_block
			// declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	public BufferedDataContainer getContainer()
	{
		// Closing finishes the table, so no block can be written after this call.
		container.close();
		return container;
	}
}
