package org.knime.neuro.movie.splitmovie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 * This class contains a method to read out the number of frames and
 * the names of the Movie blocks into lists
 */
public class GetMetaData<T extends RealType<T>> {

    private int m_colIndex = 0;
    
    
    private int selectedDim = 2;
    
    private List<Integer> block_lengths;
    
    private List<String> block_names;
    
        
   /**
    * Reads one block per row of the given table, in iteration order, so the lists line up with the
    * rows MatrixToImage walks later. An empty table gives two empty lists.
    */
   GetMetaData(BufferedDataTable table){
       
       Iterator<DataRow> iter = table.iterator();
       
       block_lengths = new ArrayList<Integer>();
       
       block_names = new ArrayList<String>();
       
       while (iter.hasNext()) {
           
           DataRow row = iter.next();
           
           ImgPlus<T> img =
                   ((ImgPlusValue<T>)row.getCell(m_colIndex)).getImgPlus();
           
           // The third image dimension is taken as the block's frame count. The cell in column 0
           // must hold an image, or the cast fails.
           block_lengths.add((int)img.dimension(2));
           
           block_names.add(row.getKey().toString());
       }

   }

    
    /**
     * Gets the lengths of the movie blocks
     * @return the block lengths
     */
    public List<Integer> getBlock_lengths() {
        return block_lengths;
    }

    /**
     * gets the names of the movie blocks
     * @return the names of the blocks
     */
    public List<String> getBlock_names() {
        return block_names;
    }
}
