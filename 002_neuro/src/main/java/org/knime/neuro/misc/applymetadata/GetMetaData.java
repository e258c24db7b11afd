/*
 * Reads the second input of the metadata join one row at a time. From the image in column 0 it
 * records width, height and frame count, taken from dimensions 0, 1 and 2, along with the row key
 * and the text of every other cell. All lists are filled in the table's row order and share
 * indexes, so entry b of each list describes the same block.
 */
package org.knime.neuro.misc.applymetadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 * Read the meta data (e.g. from Video Workshop annotation nodes)
 * 
 *
 * @param <T> the pixel type of the images
 */

public class GetMetaData<T extends RealType<T>> {

	private int m_colIndex = 0;

	private int selectedDim = 2;

	private List<Integer>  block_lengths;
	private List<String> block_names;
	private List<Integer> heights;
	private List<Integer> widths;
	private List<List<String>> CompactRIO = new ArrayList<>();
	
	private String name;
	

	/**
	 * 
	 * @param table to read images from
	 */
	GetMetaData(final BufferedDataTable table) {


		final Iterator iter = table.iterator();
		// The first column's name, not any cell value, is kept as the name.
		name = table.getDataTableSpec().getColumnSpec(0).getName();

		block_lengths = new ArrayList<>();
		block_names = new ArrayList<>();
		heights = new ArrayList<>();
		widths = new ArrayList<>();
		
		final int num_of_columns = table.getSpec().getNumColumns();


		while (iter.hasNext()) {
			// get first column inside the table = the image
			DataRow row = (DataRow) iter.next();
			// The cell in column 0 must hold an image value or the cast fails; its dimensions are
			// cast to int.
			ImgPlus<T> img =
					((ImgPlusValue<T>) row.getCell(m_colIndex)).getImgPlus();
			widths.add((int) img.dimension(0));
			heights.add((int) img.dimension(1));
			block_lengths.add((int) img.dimension(2));
			block_names.add(row.getKey().toString());
			
			List<String> line = new ArrayList<>();
            // Starting at 1 skips the image column, so each line has one entry fewer than the
            // table has columns.
            for (int i = 1; i < num_of_columns; i++) {            	
            	line.add(row.getCell(i).toString());
            }
            CompactRIO.add(line);
		}


	}

	/**
	 * The getters return the lists themselves, so callers share these same instances.
	 */
	public List<Integer> getHeights() {
		return heights;
	}
	public List<Integer> getWidths() {
		return widths;
	}
	public List<List<String>> getCompactRIO() {
		return CompactRIO;
	}
	public List<Integer> getBlock_lengths() {
		return block_lengths;
	}
	public List<String> getBlock_names() {		
		return block_names;
	}
	public String getName() {
		return name;
	}
	

}
