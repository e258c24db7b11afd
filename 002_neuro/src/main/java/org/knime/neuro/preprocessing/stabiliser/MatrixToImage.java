/*
 * Does all of its work in the constructor. It slices one frame matrix, whose columns hold the
 * frames of all blocks back to back, into one cropped float image stack per block, and writes each
 * stack as a row of a table with the input's columns. Block i takes lengths.get(i) consecutive
 * columns and pairs with the i-th input row, whose cells past column 0 are copied, while the row
 * key comes from names. The container is closed before the constructor returns, so getContainer
 * yields a finished table.
 */
package org.knime.neuro.preprocessing.stabiliser;

import cern.colt.matrix.DoubleMatrix2D;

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
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.data.container.DataContainer;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

// Converting Matrix back into the KNIME table
public class MatrixToImage<T extends RealType<T>> {
	private BufferedDataContainer container;
	private DataTableSpec m_outSpec;
	private int height, width, new_height, new_width;
	private int m_colIndex = 0;
	private int selectedDim = 2;
	
	MatrixToImage(ExecutionContext exec, DataTable table, DoubleMatrix2D matrix,
			int w, int h, List<Integer> lengths, List<String> names, int[] x_bounds, int[] y_bounds,
			ImgPlusCellFactory imgCellFactory) {
		
		width = w;
		height = h;
		
		//Creating a table for the shifted images with the same structure as the input table
		DataColumnSpec[] allColSpecs = new DataColumnSpec[table.getDataTableSpec().getNumColumns()];
        for (int i = 0; i < allColSpecs.length; i++) {
            allColSpecs[i] = new DataColumnSpecCreator(
            		table.getDataTableSpec().getColumnSpec(i).getName(), 
            		table.getDataTableSpec().getColumnSpec(i).getType()).createSpec();
        }
        m_outSpec = new DataTableSpec(allColSpecs);

		container = exec.createDataContainer(m_outSpec); 

		//Make all the bound values positive
		for (int i = 0; i < 2; i++) {
			// This changes the caller's bound arrays in place, not copies.
			x_bounds[i] = Math.abs(x_bounds[i]);
			y_bounds[i] = Math.abs(y_bounds[i]);
		}
		
		// E.g. a height of 80 with y bounds {-2, 4} leaves 74 rows per frame.
		int new_height = height - y_bounds[0] - y_bounds[1];
		int new_width = width - x_bounds[0] - x_bounds[1];

		// Index of the first matrix column of the current block; lengths {10, 20} put block 0 in
		// columns 0 to 9 and block 1 in columns 10 to 29.
		int offset = 0;
		
		RowIterator iterator = table.iterator();
		DataRow row = null;
		
		//Iterating over all the image blocks
		for (int block = 0; block < lengths.size(); block++) {

			//Creating the image block data structure
			int[] dim = new int[3];
			dim[0] = new_width;
			dim[1] = new_height;
			dim[2] = lengths.get(block);
			ImgPlus<FloatType> Img = new ImgPlus<FloatType>(new ArrayImgFactory()
					.create(dim, new FloatType()));

			Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
			Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
			Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);
			RandomAccess<FloatType> ImgCursor = Img.randomAccess();
			int[] position = new int[3];
					
			//Iterating the current image block to write against
			for (int fr = 0; fr < lengths.get(block); fr++) {
				for(int i = 0; i < new_height; i++) {
					for(int j = 0; j < new_width; j++) {
						position[0] = j;
						position[1] = i;
						position[2] = fr;
						ImgCursor.setPosition(position);
						// Frames are stored row by row with stride width, and the crop starts at
						// row y_bounds[1] and column x_bounds[1] of each frame.
						ImgCursor.get().set((float) matrix.getQuick((i + y_bounds[1]) * width 
								+ (j + x_bounds[1]), offset + fr));
					}
				}
			}
			offset += lengths.get(block);
			
			//Using the next() method of the iterator to retrieve all the other values for the covariates
			row = iterator.next();
		
			//Writes all the cells
			try {
				// One input row is consumed per block, so lengths must not list more blocks than
				// the table has rows.
				DataCell[] cells = new DataCell[table.getDataTableSpec().getNumColumns()];
		        //setting the image as the first cell
				cells[0] = imgCellFactory.createCell(Img);
		        for (int i = 1; i < cells.length; i++) {
		            cells[i] = row.getCell(i);
		        }
		        // The key comes from names rather than from the input row, so names needs one
		        // entry per block.
		        DataRow new_row = new DefaultRow(names.get(block), cells);
		        container.addRowToTable(new_row);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		container.close();
	}
	
	public DataContainer getContainer() {
		return this.container;
	}
}
