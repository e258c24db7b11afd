/*
 * Scans every row of a table once and records, in row order, two things: the size of dimension 2
 * of the image in column 0 as that row's block length, and the row key as its block name.
 */
package org.knime.neuro.preprocessing.histogramnormalisation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

public class GetMetaData<T extends RealType<T>>{
	private int m_colIndex = 0;
	private int selectedDim = 2;
	private List<Integer> block_lengths;
	private List<String> block_names;
	
	
	GetMetaData(BufferedDataTable table){
		Iterator iter = table.iterator();
		block_lengths = new ArrayList<Integer>();
		block_names = new ArrayList<String>();

		// Both lists grow together, so index i of each describes row i of the table.
		while(iter.hasNext()){
			DataRow row = (DataRow) iter.next();
			ImgPlus<T> img = ((ImgPlusValue)row.getCell(m_colIndex)).getImgPlus();
			block_lengths.add((int)img.dimension(selectedDim));
			block_names.add(row.getKey().toString());
		}
	}
	
	public List<Integer> getBlock_lengths(){
		return block_lengths;
	}
	
	public List<String> getBlock_names(){
		return block_names;
	}
}
