/*
 * Turns a pixel-by-frame matrix back into one 3-D float image and stores it as the single cell of
 * a one-row table. All work happens in the constructor. It creates the output container and
 * allocates a width by height by frames image. It then copies every matrix value in, adds the row
 * and closes the container, which getContainer hands out.
 */
package org.knime.neuro.movie.mergemovies;

import cern.colt.matrix.tfloat.FloatMatrix2D;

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

/**
 * In this class the image objects are created.
 * @param <T>
 *
 */
public class MatrixToImage<T extends RealType<T>> {

	private BufferedDataContainer container;
	private DataTableSpec m_outSpec;
	private int height;
	private int width;
	private int frames;
	private int m_colIndex = 0;
	private int selectedDim = 2;

	/**
	 * Each matrix column is one frame holding width times height values in row-major order; f must
	 * be at least the matrix column count, since column fr is written to frame fr.
	 */
	MatrixToImage(final ExecutionContext exec,FloatMatrix2D matrix, int w, int h, int f, ImgPlusCellFactory imgCellFac) {
		//Creating output DataContainer
		this.width=w;
		this.height=h;
		frames = f;
		DataColumnSpecCreator c = new DataColumnSpecCreator("test", ImgPlusCell.TYPE);
		m_outSpec = new DataTableSpec(new DataColumnSpec[] { c.createSpec() });
		container = exec.createDataContainer(m_outSpec);
		
		//creating output movie <FloatType>
        int[] dim = new int[3];
        dim[0] = width;
        dim[1] = height;
        dim[2] = frames;
        
        ImgPlus<FloatType> Img = new ImgPlus<FloatType>(new ArrayImgFactory().create(dim, new FloatType()));
	    Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
	    Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
	    // The frame index is stored on the Z axis.
	    Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);
	    RandomAccess<FloatType> ImgCursor;
    	ImgCursor = Img.randomAccess();
		int[] position = new int[3];
	    
    	//writing matrix data to image
        	//frames
        	for (int fr=0;fr<matrix.columns();fr++)
        	{
	        	//rows-lines
		        for (int i=0;i<height;i++)
		        {
		        	//colums-lines
		            for (int j=0;j<width;j++)
		            {
		            	position[0]=j;
		            	position[1]=i;
		            	position[2]=fr;
		            	ImgCursor.setPosition(position);
		            	
		                // Pixel (x, y) of a frame sits at index y*width+x of that frame's column;
		                // with width 4, pixel (x=1, y=2) reads index 9.
		                ImgCursor.get().set(matrix.viewColumn(fr).getQuick(i*width+j));
		            }
		        }
        	}
		// Adding output Image to DataContainer
		try {
			// The one output row is keyed "1"; an IOException from cell creation is rethrown
			// unchecked.
			container.addRowToTable(new DefaultRow("1", new DataCell[]{imgCellFac.createCell(Img)}));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Closing here makes the table ready before getContainer is called.
		container.close();
	}
	
	
	/**
	 * Getter: returns output
	 * @return the closed container holding the output image
	 */
	public DataContainer getContainer() {
		return container;
	}

}
