package org.knime.neuro.preprocessing.tabletoimage;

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
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.DataContainer;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * class splits the input matrix into movies and prepares the output DataContainer for further output
 * 
 *
 * @param <T>
 */
public class MatrixToImage<T extends RealType<T>> {
	
	/**
	 * Already closed by the constructor; getContainer only hands it out.
	 */
	private BufferedDataContainer container;
	private DataTableSpec m_outSpec;
	private int height,width;
	private int m_colIndex = 0;
	private int selectedDim = 2;
	
	/**
	 * @param exec
	 * @param matrix matrix where each column is an image whose pixels are in a row-wise order
	 * @param w image width
	 * @param h image height
	 * @param lengths list of movie lengths
	 * @param names list of movie names
	 * @param imgCellFactory the factory for the ImgPlusCell
	 */
	MatrixToImage(final ExecutionContext exec, final FloatMatrix2D matrix, int w, int h, List<Integer> lengths, List<String> names, final ImgPlusCellFactory imgCellFactory) {
		width = w; height = h;
		DataColumnSpecCreator c = new DataColumnSpecCreator("movies", ImgPlusCell.TYPE);
        m_outSpec = new DataTableSpec(new DataColumnSpec[]{c.createSpec()});
        container = exec.createDataContainer(m_outSpec);
        // Matrix column where the current movie's first frame sits. Movies take consecutive
        // columns in list order, so lengths 3 and 5 use columns 0–2 and 3–7.
        int offset = 0;
        // lengths and names are read by the same index, so names needs at least as many entries.
        // Each movie becomes one row, and its name is the row key.
        for (int block = 0; block < lengths.size(); block++){
        	int[] dim = new int[3];
        	dim[0] = width;
        	dim[1] = height;
        	dim[2] = lengths.get(block);
        	ImgPlus<FloatType> Img = new ImgPlus<FloatType>(new ArrayImgFactory<FloatType>().create(dim, new FloatType()));
        	Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
        	Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
            Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);
        	RandomAccess<FloatType> ImgCursor = Img.randomAccess();
        	int[] position = new int[3];
        	// The pixel index i*width+j picks the matrix row, so the matrix needs at least
        	// width*height rows and as many columns as the sum of lengths.
        	for (int fr = 0; fr < lengths.get(block); fr++){
        		for (int i = 0; i < height; i++){
        			for (int j = 0; j < width; j++){
        				position[0] = j;
        				position[1] = i;
        				position[2] = fr;
        				ImgCursor.setPosition(position);
        				ImgCursor.get().set(matrix.getQuick(i*width+j,offset+fr));
        			}
        		}
        	}
            // Advanced only after the movie is copied, so the next block starts right after this
            // one.
            offset += lengths.get(block);
            try{
            	container.addRowToTable(new DefaultRow(names.get(block), new DataCell[]{imgCellFactory.createCell(Img)}));
            } catch (IOException e){
            	throw new RuntimeException(e);
            }
        }
        // Closed here, so no rows can be added after construction.
        container.close();
	}
	
	/**
	 * @return output container
	 */
	public DataContainer getContainer(){
		return container;
	}
}
