/*
 * Turns a matrix with one column per frame back into a table of images. Blocks are taken in list
 * order. Each block gets a width×height×length float image filled from its next length columns,
 * and becomes one output row. That row holds the image in column 0, the other cells of the next
 * input row, and the block's name as key. The constructor does all the work and closes the
 * container.
 */
package org.knime.neuro.preprocessing.histogramnormalisation;

import cern.colt.matrix.tfloat.FloatMatrix2D;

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
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * Class to write out FloatMatrix2D (data) to DataContainer (container).
 *
 */
public class MatrixToImage<T extends RealType<T>>{
	private BufferedDataContainer container;
	private DataTableSpec m_outSpec;
	private int height, width;
	private int m_colIndex = 0;
	private int selectedDim = 2;
	
	
	MatrixToImage(ExecutionContext exec, DataTable table, FloatMatrix2D matrix, int w, int h, List<Integer> lengths, List<String> names, ImgPlusCellFactory imgCellFactory) throws CanceledExecutionException{
		width = w;
		height = h;
		
		// The output keeps the input's column names and types in the same order.
		DataColumnSpec[] allColSpecs = new DataColumnSpec[table.getDataTableSpec().getNumColumns()];

	    for (int i = 0; i < allColSpecs.length; i++) {
	    	allColSpecs[i] = new DataColumnSpecCreator(table.getDataTableSpec().getColumnSpec(i).getName(), table.getDataTableSpec().getColumnSpec(i).getType()).createSpec();   	
	    }
	     
	    
		m_outSpec = new DataTableSpec(allColSpecs);
		container = exec.createDataContainer(m_outSpec);
		
		// First matrix column of the current block: with lengths [3,2], block 0 reads columns 0 to
		// 2 and block 1 reads columns 3 and 4.
		int offset=0;
		RowIterator iterator = table.iterator();
		
		DataRow row = null;
		for(int block=0;block<lengths.size();++block){
			int[] dim = new int[3];
			dim[0] = width;
			dim[1] = height;
			dim[2] = lengths.get(block);
			final ImgPlus<FloatType> Img = new ImgPlus<FloatType>(new ArrayImgFactory().create(dim, new FloatType()));
	        
	        // Axes 0 to 2 are labelled X, Y and Z, so the frame axis is stored as Z.
	        Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
	        Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
	        Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);

	        RandomAccess<FloatType> ImgCursor = Img.randomAccess();
	        
	        int[] position = new int[3]; 
            for(int fr=0; fr<lengths.get(block);++fr){
                for(int i=0; i<height; ++i){
                        for(int j=0; j<width; ++j){

                                position[0] = j; position[1] = i; position[2] = fr;
                                ImgCursor.setPosition( position );
                                // Pixel (j,i) of frame fr sits in matrix row i*width+j, the
                                // row-major layout each frame column was built with.
                                ImgCursor.get().set(matrix.getQuick(i*width+j, offset+fr));
                        }
                }
            }
            offset = offset+lengths.get(block);

            // One input row is consumed per block, so row order must match the order of lengths
            // and names.
            row = iterator.next();
            try {
                DataCell[] cells = new DataCell[table.getDataTableSpec().getNumColumns()];
                
                // Only column 0 is replaced, and cells 1 onward are copied unchanged.
                cells[0] = imgCellFactory.createCell(Img);
                for(int i=1; i<cells.length; ++i){
                    cells[i] = row.getCell(i);
                }

	            DataRow new_row =  new DefaultRow(names.get(block),cells);
	            container.addRowToTable(new_row);
	        } catch (final IOException e) {
	                // The constructor declares only CanceledExecutionException, so an IOException
	                // from cell creation is rethrown unchecked.
	                throw new RuntimeException(e);
	        }
	        
	        try { //check progess
				exec.checkCanceled();
				// Progress is the share of blocks done before this one: with two blocks it reports
				// 0 and then 0.5.
				exec.setProgress(block/(float)lengths.size());
			} catch (CanceledExecutionException e) {
				throw e;
			}
		}
		// Closed here so the model can read the finished table through getContainer.
		container.close();
	}

	/**
	 * returns container
	 * @return the closed container holding the output rows
	 */
	public DataContainer getContainer(){
		return container;
	}
}
