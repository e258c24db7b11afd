package org.knime.neuro.preprocessing.tabletoimage;

import cern.colt.matrix.tfloat.FloatMatrix1D;

import java.io.IOException;

import net.imglib2.RandomAccess;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.Axes;
import net.imglib2.meta.ImgPlus;
import net.imglib2.meta.axis.DefaultLinearAxis;
import net.imglib2.type.numeric.real.FloatType;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * incrementally writes an image in the output container
 * 
 *
 */
public class IncrementalWriter {
	
	/**
	 * Holds exactly one row, the movie image, which is added by getContainer; write_image adds
	 * no rows.
	 */
	private BufferedDataContainer container;
	private int width,height,frames,frame_count;
	private DataTableSpec m_outSpec;
	private ImgPlusCellFactory CellFactory;
	private int[] dim; 
	private ImgPlus<FloatType> Img;
	private RandomAccess<FloatType> ImgCursor;
	
	/**
	 * @param w width of the image
	 * @param h height of the image
	 * @param fr how many frames are in the image
	 * @param imgCellFactory
	 * @param exec
	 */
	IncrementalWriter(int w, int h, int fr, final ImgPlusCellFactory imgCellFactory, final ExecutionContext exec) {
		CellFactory = imgCellFactory;
		width = w; height = h; frames = fr;
		DataColumnSpecCreator c = new DataColumnSpecCreator("movies", ImgPlusCell.TYPE);
        m_outSpec = new DataTableSpec(new DataColumnSpec[]{c.createSpec()});
        container = exec.createDataContainer(m_outSpec);
        frame_count = 0;
        dim = new int[3];
        dim[0] = width;
        dim[1] = height;
        dim[2] = frames;
        // Axes are ordered x, y, frame, and the whole movie is allocated up front, so memory grows
        // with width*height*frames.
        Img = new ImgPlus<FloatType>(new ArrayImgFactory<FloatType>().create(dim, new FloatType()));
        Img.setAxis(new DefaultLinearAxis(Axes.X),0);
        Img.setAxis(new DefaultLinearAxis(Axes.Y),1);
        Img.setAxis(new DefaultLinearAxis(Axes.Z),2);
        // One random access is reused for every pixel write and is repositioned before each set.
        ImgCursor = Img.randomAccess();
	}
	
	/**
	 * writes an image in the output DataContainer
	 * @param image to write
	 */
	public void write_image(FloatMatrix1D image) {
		// Writes the next frame. The vector is row-major, so pixel (x=j, y=i) is read from
		// i*width+j; with width 4, pixel (1,2) comes from index 9. The caller must stop after
		// frames calls.
		int[] position = new int[3];
		for (int i = 0; i < height; i++){
			for (int j = 0; j < width; j++){
				position[0] = j;
				position[1] = i;
				position[2] = frame_count;
				ImgCursor.setPosition(position);
				ImgCursor.get().set(image.getQuick(i*width+j));
			}
		}
		frame_count++;
	}
	
	/**
	 * @return output container
	 */
	public BufferedDataContainer getContainer(){
		// Makes the cell of the finished image and closes the container, so this must be called
		// only once and only after the last write_image.
		try{
			container.addRowToTable(new DefaultRow("movie", new DataCell[]{CellFactory.createCell(Img)}));
		} catch (IOException e){
			throw new RuntimeException(e);
		}
		container.close();
		return container;
	}
}
