/*
 * Builds an output table with the input's columns and fills it with one row per write_block call,
 * each holding a cropped float image stack built from the columns of a frame matrix. Input rows
 * are consumed in order, one per call, so calls must follow the input row order and must not
 * outnumber the rows. getContainer closes the container, so it belongs after the last write_block.
 */
package org.knime.neuro.preprocessing.stabiliser;

import cern.colt.matrix.DoubleMatrix2D;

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

public class IncrementalWriter {
	private BufferedDataContainer container;
	private int width, height, new_height, new_width;
	private int[] x_bounds, y_bounds;
	private DataTableSpec m_outSpec;
	private ImgPlusCellFactory CellFactory;

	private BufferedDataTable table;
	private Iterator iter;

	IncrementalWriter(int w, int h, int[] x, int[] y, ImgPlusCellFactory imgCellFactory,
			ExecutionContext exec, BufferedDataTable tab) {
		
		table = tab;
		CellFactory = imgCellFactory;

		width = w;
		height = h;
		// Cloned so that the absolute values taken below do not change the caller's bound arrays.
		x_bounds = x.clone();
		y_bounds = y.clone();

		// Creating a table for the shifted images with the same structure as the
		// input table
		DataColumnSpec[] allColSpecs = new DataColumnSpec[tab
		                                                  .getDataTableSpec().getNumColumns()];
		for (int i = 0; i < allColSpecs.length; i++) {
			allColSpecs[i] = new DataColumnSpecCreator(tab
					.getDataTableSpec().getColumnSpec(i).getName(), tab
					.getDataTableSpec().getColumnSpec(i).getType())
					.createSpec();
		}
		m_outSpec = new DataTableSpec(allColSpecs);

		container = exec.createDataContainer(m_outSpec);
		
		iter = table.iterator();

		// Make all the bound values positive
		for (int i = 0; i < 2; i++) {
			x_bounds[i] = Math.abs(x_bounds[i]);
			y_bounds[i] = Math.abs(y_bounds[i]);
		}

		// The crop removes as many pixels as the magnitudes of both bounds add up to; e.g. a width
		// of 100 with x bounds {-3, 5} leaves 92 columns.
		new_height = height - y_bounds[0] - y_bounds[1];
		new_width = width - x_bounds[0] - x_bounds[1];
	}
	
	public void write_block(DoubleMatrix2D matrix, int block_length, String block_name) {

		int[] dim = new int[3];
		dim[0] = new_width;
		dim[1] = new_height;
		dim[2] = block_length;
		ImgPlus<FloatType> Img = new ImgPlus<FloatType>(new ArrayImgFactory()
				.create(dim, new FloatType()));

		Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
		Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
		Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);
		RandomAccess<FloatType> ImgCursor = Img.randomAccess();
		int[] position = new int[3];

		// Writing all the pixel data into the image data structure
		for (int fr = 0; fr < block_length; fr++) {
			for (int i = 0; i < new_height; i++) {
				for (int j = 0; j < new_width; j++) {
					position[0] = j;
					position[1] = i;
					position[2] = fr;
					ImgCursor.setPosition(position);
					// Each matrix column is one frame stored row by row with stride width, and the
					// crop starts at row y_bounds[1] and column x_bounds[1]. With y_bounds[1] = 0
					// and x_bounds[1] = 5, the first pixel copied for image row 0 is matrix row 5.
					ImgCursor.get().set(
							(float) matrix.getQuick(
									(i + y_bounds[1]) * width
											+ (j + x_bounds[1]), fr));
				}
			}
		}

		try {
			// Reuses the next input row's key and copies its cells from column 1 on, while column
			// 0 gets the new image.
			DataRow row = (DataRow) iter.next(); 
			DataCell[] cells = new DataCell[table.getDataTableSpec().getNumColumns()];
			cells[0] = CellFactory.createCell(Img);
			for (int i = 1; i < cells.length; i++) {
				cells[i] = row.getCell(i);
			}
			DataRow new_row = new DefaultRow(row.getKey(), cells);
			container.addRowToTable(new_row);
		} catch (IOException e) {
			// IOException from cell creation is rethrown unchecked, so write_block keeps a plain
			// signature.
			throw new RuntimeException(e);
		}
	}

	public BufferedDataContainer getContainer() {
		container.close();
		return this.container;
	}
}
