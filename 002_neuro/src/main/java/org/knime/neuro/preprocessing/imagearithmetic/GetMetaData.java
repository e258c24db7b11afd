package org.knime.neuro.preprocessing.imagearithmetic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 * 
 * This class encapsulates the meta information about imported time series
 * data and gets this information from a knime table: the number of frames and
 * the row key of every image stack.
 * 
 */
public class GetMetaData<T extends RealType<T>> {

	private int m_colIndex = 0;

	private int selectedDim = 2;

	private List<Integer> block_lengths;

	private List<String> block_names;

	/**
	 * constructs the class with the knime table (meta information will be read
	 * out of it)
	 * 
	 */
	GetMetaData(final BufferedDataTable table) {

		Iterator<DataRow> iter = table.iterator();
		block_lengths = (new ArrayList<Integer>());
		block_names = (new ArrayList<String>());
		while (iter.hasNext()) {
			DataRow row = iter.next();
			ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(m_colIndex))
					.getImgPlus();
			block_lengths.add((int) img.dimension(selectedDim));
			block_names.add(row.getKey().toString());
		}
	}

	// ---------------------
	// grant methods
	// ---------------------

	public List<Integer> getBlock_lengths() {
		return block_lengths;
	}

	public List<String> getBlock_names() {
		return block_names;
	}

}
