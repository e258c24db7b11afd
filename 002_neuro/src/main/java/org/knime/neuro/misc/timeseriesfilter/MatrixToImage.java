/*
 * Turns a matrix whose columns are frames and whose rows are pixels into one three-dimensional
 * float image of width by height by frames. It stores that image as the single cell of a one-row
 * table created through the execution context. All the work happens in the constructor, which also
 * closes the container, so getContainer hands back a finished table. The pixel layout is
 * row-major, the inverse of the layout ReadData builds.
 */
package org.knime.neuro.misc.timeseriesfilter;

import cern.colt.matrix.DoubleMatrix2D;

import java.io.IOException;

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
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.DataContainer;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

public class MatrixToImage<T extends RealType<T>> {
	
	private BufferedDataContainer container;
	private DataTableSpec m_outSpec;
	private int height;
	private int width;
	private int frames;
	private int m_colIndex = 0;
    private int selectedDim = 2;
	
	MatrixToImage(ExecutionContext exec, DoubleMatrix2D matrix, int w, int h, int f, ImgPlusCellFactory imgCellFac) {	
		width = w; height = h; frames = f;
		
	    DataColumnSpecCreator c = new DataColumnSpecCreator("test", ImgPlusCell.TYPE);
	    m_outSpec = new DataTableSpec(new DataColumnSpec[] {c.createSpec()});
	    container = exec.createDataContainer(m_outSpec);
	    
	    final int[] dim = new int[3];
	    dim[0] = width;
	    dim[1] = height;
	    dim[2] = frames;
	    
	    final ImgPlus<FloatType> Img = new ImgPlus<FloatType>( new ArrayImgFactory()
								.create(dim, new FloatType() ));
	        
	    Img.setAxis(new DefaultLinearAxis( Axes.X ), 0);
	    Img.setAxis(new DefaultLinearAxis( Axes.Y ), 1);
	    Img.setAxis(new DefaultLinearAxis( Axes.Z ), 2);
	    
	    final RandomAccess<FloatType> ImgCursor = Img.randomAccess();
	    int[] position = new int[3];
	    	        
	    // Each matrix column fills one image plane, and the pixel at x=j, y=i comes from matrix
	    // row i*width+j, so with width 4 the pixel at x=1, y=2 reads row 9.
	    for (int fr = 0; fr < matrix.columns(); fr++) {
	    	for (int i = 0; i < height; i++) {
	   	     	for (int j = 0; j < width; j++) {
	   	     		position[0] = j; position[1] = i; position[2] = fr;
		   	     	ImgCursor.setPosition(position);
		   	     	ImgCursor.get().set((float) matrix.viewColumn(fr).getQuick(i*width+j));
		   	     }
	   	    }
	    	
	    }
	    
	    try {
			// The row key is fixed to "1", and an IOException from creating the cell is rethrown
			// as an unchecked exception.
			container.addRowToTable(new DefaultRow("1", new DataCell[]{imgCellFac.createCell(Img)}));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	    container.close();
	}
	
	public DataContainer getContainer() {
	    return container;
	}

}
