/*
 * Packs the whole matrix into one three-dimensional float image, with each column becoming one
 * z-slice of width by height pixels. The image is written as the single row of a one-column output
 * table. The constructor does all the work and also closes the container, so getContainer only
 * hands back the finished table.
 */
package org.knime.neuro.vis.renamecomponents;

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

public class MatrixToImage <T extends RealType<T>> {

	private BufferedDataContainer container;
	private DataTableSpec m_outSpec;

	private int height;
	private int width;
	private int frames;

	private int m_colIndex = 0; 	// Hard coded column index of every row to export the Img.
    private int selectedDim = 2; // Third dimension for single slice selection


	/**
	 * C'tor converting the matrix into a single image and storing it into the container
	 *
	 * @param matrix
	 *            Matrix to be converted, one column per frame.
	 */
	MatrixToImage(final ExecutionContext exec, final DoubleMatrix2D matrix,
			final int w, final int h, final int f, final ImgPlusCellFactory imgCellFac) {

		width = w;
		height = h;
		frames = f;

	     DataColumnSpecCreator c;
	     c = new DataColumnSpecCreator("test", ImgPlusCell.TYPE);
	     m_outSpec = new DataTableSpec(new DataColumnSpec[] {c.createSpec()});

	     container = exec.createDataContainer(m_outSpec);

	     int[] dim=new int[3];
	     dim[0]=width;
	     dim[1]=height;
	     dim[2]=frames;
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
					 position[2] = fr;
					 ImgCursor.setPosition(position);
					 // Matrix row i*width+j is pixel x=j, y=i. For width 10, row 23 lands at x=3,
					 // y=2, which matches the layout ReadData uses when filling the matrix.
					 ImgCursor.get().set((float) matrix.viewColumn(fr).getQuick(i*width+j));
				 }
			 }
		 }

	    try {
	    	// The row key is fixed to "1" since this table only ever gets one row.
	    	container.addRowToTable(new DefaultRow("1", new DataCell[] {imgCellFac.createCell(Img)}));
	    } catch (final IOException e) {
	    	// The IOException from cell creation is rethrown unchecked because the constructor
	    	// declares no checked exceptions.
	    	throw new RuntimeException(e);
	    }
	    container.close();
	}


	public DataContainer getContainer() {
		return container;
	}
}
