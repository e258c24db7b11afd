/*
 * Turns each matrix column into its own single-slice float image of width by height pixels and
 * writes one output row per column. Each row is keyed by the matching entry of names_list. The
 * constructor does all the work and closes the container, and getContainer returns the finished
 * table. Pixel order matches MatrixToImage: matrix row i*width+j becomes x=j, y=i.
 */
package org.knime.neuro.vis.renamecomponents;

import cern.colt.matrix.DoubleMatrix2D;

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

public class MatrixToMultipleImages <T extends RealType<T>> {

	private BufferedDataContainer container;
	private DataTableSpec m_outSpec;

	private int height;
	private int width;
	private int frames;

	private int m_colIndex = 0; 	// Hard coded column index of every row to export the Img.
    private int selectedDim = 2; // Third dimension for single slice selection


	/**
	 * C'tor converting every matrix column into its own image row and storing it into the container
	 *
	 * @param matrix
	 *            Matrix to be converted, one column per image.
	 */
	MatrixToMultipleImages(final ExecutionContext exec, final DoubleMatrix2D matrix,
			final int w, final int h, final int f, final List<Integer> names_list, final ImgPlusCellFactory imgCellFac) {

		width = w;
		height = h;
		// f is stored but does not size the images; every image has depth 1.
		frames = f;

	     DataColumnSpecCreator c;
	     c = new DataColumnSpecCreator("test", ImgPlusCell.TYPE);
	     m_outSpec = new DataTableSpec(new DataColumnSpec[] {c.createSpec()});

	     container = exec.createDataContainer(m_outSpec);

	     int[] dim=new int[3];
	     dim[0]=width;
	     dim[1]=height;
	     dim[2]=1;
	     ImgPlus<FloatType> Img =
	    		 new ImgPlus<FloatType>(new ArrayImgFactory<FloatType>().create(dim, new FloatType()));
	     Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
	     Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
	     Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);
	     RandomAccess<FloatType> ImgCursor = Img.randomAccess();

	     int[] position = new int[3];
		 for (int fr = 0; fr < matrix.columns(); fr++) {

			 for (int i=0; i<height; i++) {
				 for (int j=0; j<width; j++) {
					 position[0] = j;
					 position[1] = i;
					 position[2] = 0;
					 ImgCursor.setPosition(position);
					 // Column fr fills the whole z=0 plane; for example, width 4 and height 3 read
					 // rows 0 to 11 of that column.
					 ImgCursor.get().set((float) matrix.viewColumn(fr).getQuick(i*width+j));
				 }
			 }
			 try {
		    	// names_list needs at least matrix.columns() entries. Because each entry becomes a
		    	// row key, the names must be distinct; a name of 5 gives the row key "5".
		    	container.addRowToTable(
		    			new DefaultRow(String.valueOf(names_list.get(fr)), new DataCell[] {imgCellFac.createCell(Img)}));
			 } catch (final IOException e) {
		    	throw new RuntimeException(e);
			 }
			 // A new image and cursor are created after each row is added, so the next column is
			 // written into fresh storage rather than into the image just passed to the cell
			 // factory.
			 Img =
		    	 new ImgPlus<FloatType>(new ArrayImgFactory<FloatType>().create(dim, new FloatType()));
		     Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
		     Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
		     Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);
		     ImgCursor = Img.randomAccess();
		 }

	    container.close();
	}


	public DataContainer getContainer() {
		return container;
	}
}
