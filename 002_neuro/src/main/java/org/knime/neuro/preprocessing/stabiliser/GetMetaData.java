/*
 * Reads every row of an image table and records, in row order, each image's size along dimension 2
 * and the row's key, so the two lists line up index by index with the table rows.
 */
package org.knime.neuro.preprocessing.stabiliser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

//Retrieving ImgPlus and information from KNIME table
public class GetMetaData<T extends RealType<T>> {
	private int m_colIndex = 0;
	private int selectedDim = 2;
	private List<Integer> block_lengths;
	private List<String> block_names;

	// Constructor
	GetMetaData(BufferedDataTable table) {

		// Iterate over all the rows if more than one row is given
		Iterator iter = table.iterator();
		
		this.block_lengths = new ArrayList<Integer>();
		this.block_names = new ArrayList<String>();
		
		while(iter.hasNext()) {
			DataRow row = (DataRow) iter.next();
			// Column 0 must hold an ImgPlusValue; any other cell type makes this cast fail.
			ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(m_colIndex)).getImgPlus();
			
			// This size is the block length the writers later use as the frame count.
			this.block_lengths.add((int) img.dimension(selectedDim));
			this.block_names.add(row.getKey().toString());	
		}
	}
	
	public List<Integer> getBlock_lengths() {
		return this.block_lengths;
	}
	
	public List<String> getBlock_names() {
		return this.block_names;
	}
}
