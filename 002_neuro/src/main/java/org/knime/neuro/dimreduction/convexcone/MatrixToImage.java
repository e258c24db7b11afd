/*
 * Packs the columns of a matrix into a one-row KNIME table holding a single float image of width ×
 * height × frames, with column fr becoming frame fr. All the work happens in the constructor,
 * which also closes the container, so getContainer returns a finished table.
 */
package org.knime.neuro.dimreduction.convexcone;

import cern.colt.matrix.tdouble.DoubleMatrix2D;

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
		width = w;
		height = h;
		frames = f;
		
    	DataColumnSpecCreator specCreator = new DataColumnSpecCreator("test", ImgPlusCell.TYPE);
    	
        m_outSpec = new DataTableSpec(new DataColumnSpec[] { specCreator.createSpec() });
        container = exec.createDataContainer(m_outSpec);
        
    	// The matrix needs at least width*height rows and no more columns than frames. Otherwise
    	// the loop below reads or writes outside the matrix or the image.
    	int[] dim = {width, height, frames};
        ImgPlus<FloatType> img =  new ImgPlus<FloatType>(new ArrayImgFactory().create(dim, new FloatType()));
    	
        img.setAxis(new DefaultLinearAxis(Axes.X), 0);
        img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
        img.setAxis(new DefaultLinearAxis(Axes.Z), 2);
        
        RandomAccess<FloatType> imgCursor = img.randomAccess();
        
		int[] position = new int[3];

        for (int fr = 0; fr < matrix.columns(); fr++) {
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					
					position[0] = j;
					position[1] = i;
					position[2] = fr;                                            
					imgCursor.setPosition(position);
					// Pixels are read row-major: (x=j, y=i) comes from row i*width+j. With width
					// 4, x=1 and y=2 read row 9.
					imgCursor.get().set((float) matrix.viewColumn(fr).getQuick((i * width + j)));
				}
			}
		}

        try {
			container.addRowToTable(new DefaultRow("1", new DataCell[] { imgCellFac.createCell(img) }));
		} catch (IOException e) {
			// The checked IOException from cell creation is rethrown unchecked, so it propagates
			// out of the node's execute.
			throw new RuntimeException(e);
		}
        container.close();        
    }

    public DataContainer getContainer() {
        return container;
    }
}
