/*
 * Turns a matrix of color-bin indices back into one RGB movie per input row. For each block
 * length, in order, it allocates a width×height×frames×3 unsigned-byte image. It fills each
 * pixel's three channels from the color-table row picked by the bin index. The image goes into
 * column 0 of a new row keyed by the block name, with the other cells copied from the matching
 * input row. All work happens in the constructor, which closes the container, so getContainer
 * returns a finished table.
 */
package org.knime.neuro.vis.applycolortable;

import cern.colt.matrix.tfloat.FloatMatrix2D;

import java.io.IOException;
import java.util.List;

import net.imglib2.RandomAccess;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.Axes;
import net.imglib2.meta.ImgPlus;
import net.imglib2.meta.axis.DefaultLinearAxis;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.integer.UnsignedByteType;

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

public class MatrixToImage<T extends RealType<T>> {


private BufferedDataContainer container;

private DataTableSpec m_outSpec;
private int height;
private int width;

private int[][] colortable;

private int m_colIndex = 0;
private int selectedDim = 2;

/**
 * lengths and names need one entry per input row, in row order, because the matrix offset and the
 * row iterator advance together once per block.
 */
MatrixToImage(ExecutionContext exec, DataTable table, FloatMatrix2D matrix, int w, int h, int[][] colors, List<Integer> lengths, List<String> names, ImgPlusCellFactory imgCellFac){

	//store dimensions and color table
	width = w;
	height = h;
	colortable = colors;

	//create DataColumnSpecs for the output table
	final DataColumnSpec[] allColSpecs = new DataColumnSpec[table.getDataTableSpec().getNumColumns()];

	//copy the column specs of the input table
	for (int i = 0; i < allColSpecs.length; i++)
	{
		// The output repeats each input column's name and type, including column 0, which
		// afterwards holds the colored image.
		allColSpecs[i] = new DataColumnSpecCreator(table.getDataTableSpec().getColumnSpec(i).getName(), table.getDataTableSpec().getColumnSpec(i).getType()).createSpec();
	}

	//create spec of whole table (same columns as the input table)
	m_outSpec = new DataTableSpec(allColSpecs);

	//make new container
	container = exec.createDataContainer(m_outSpec);

	// First matrix column of the current block. For example, with lengths [10, 5], block 1 reads
	// columns 10 to 14.
	int offset = 0;
	
	RowIterator iterator = table.iterator();
	DataRow row = null;
	
	
for(int block=0; block<lengths.size(); block++){
	//prepare new dimensions for new ImgPlus
int[] dim = new int[4];
dim[0] = width;
dim[1] = height;
dim[2] = lengths.get(block);
dim[3] = 3;
// Dimension 3 has size 3, one plane each for red, green and blue.
ImgPlus<UnsignedByteType> img = new ImgPlus<UnsignedByteType>(new ArrayImgFactory().create(dim, new UnsignedByteType()));
img.setAxis(new DefaultLinearAxis(Axes.X), 0);
img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
img.setAxis(new DefaultLinearAxis(Axes.Z), 2);
img.setAxis(new DefaultLinearAxis(Axes.CHANNEL), 3);

RandomAccess<UnsignedByteType> access = img.randomAccess();

int[] position = new int[4];
// create image block number.block
	for(int fr=0; fr<lengths.get(block); fr++){
		for(int i=0; i<height; i++)
		{
			for(int j=0; j<width; j++)
			{
				position[0] = j;
				position[1] = i;
				position[2] = fr;
				for(int col=0; col<3; col++)
				{
					// Matrix row i*width+j is pixel x=j, y=i, the same pixel order ReadData wrote.
					// The float holds a bin index and is truncated to pick the color-table row.
					int value = (int) matrix.viewColumn(offset+fr).getQuick(i*width+j);
					position[3] = col;
					access.setPosition(position);
					// Color components are expected in the range 0..255; the byte cast keeps the
					// low eight bits.
					access.get().set((byte) colortable[value][col]);
				}

			}
		}
	}
	offset+=lengths.get(block);
			
	// The input row advances once per block, so block k is paired with row k.
	row = iterator.next();
			
	try {
		
		
		DataCell[] cells = new DataCell[table.getDataTableSpec().getNumColumns()];

		cells[0] = imgCellFac.createCell(img);

		for(int i=1;i<cells.length;i++){
			cells[i] = row.getCell(i);
		}

		final DataRow new_row = new DefaultRow(names.get(block), cells);
		container.addRowToTable(new_row);
		
		
	} catch (IOException e) {
		
		// createCell can throw IOException, which this constructor cannot declare, so it is
		// rethrown unchecked.
		throw new RuntimeException(e);
	}
}
		
		// Closing finalizes the table, so no rows can be added after this point.
		container.close();
		
}

/**
 * @return container holding the false color movies as {@link ImgPlus}
 */
public DataContainer getContainer() {
	return container;
}




}
