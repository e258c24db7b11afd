/*
 * Turns the first k columns of a matrix into a table of k float images, one row per column, so
 * that each column, read as a w x h picture, can be stored as an image. The constructor does all
 * the work. It builds a one-column spec, fills one image per column from the matrix, adds it as a
 * row keyed "0", "1" and so on, and then closes the container. getContainer only hands out that
 * finished container, so its table can be read as soon as the object exists.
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

/**
 * Writes one table row per matrix column ("0", "1", ...), each holding a width x height x 1 float
 * image; row y*width+x of the column becomes pixel (x, y).
 */
public class MatrixToMultipleImages<T extends RealType<T>> {

    private BufferedDataContainer container;
    private DataTableSpec m_outSpec;

    /**
     * The matrix needs at least w*h rows and k columns. With k of 0 no rows are added, but the
     * container is still created and closed.
     */
    MatrixToMultipleImages(ExecutionContext exec, DoubleMatrix2D matrix, int w, int h, int k, ImgPlusCellFactory imgCellFac) {

    	DataColumnSpecCreator specCreator = new DataColumnSpecCreator("test", ImgPlusCell.TYPE);
        m_outSpec = new DataTableSpec(new DataColumnSpec[] { specCreator.createSpec() });
        container = exec.createDataContainer(m_outSpec);

    	int[] dim = {w, h, 1};
        // One position array serves every image. Index 2 is never written, so it stays 0, the only
        // plane of the z axis, which is 1 deep.
        int[] position = new int[3];
        for (int fr = 0; fr < k; fr++) {
            ImgPlus<FloatType> img = new ImgPlus<FloatType>(new ArrayImgFactory().create(dim, new FloatType()));
            img.setAxis(new DefaultLinearAxis(Axes.X), 0);
            img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
            img.setAxis(new DefaultLinearAxis(Axes.Z), 2);
            RandomAccess<FloatType> imgCursor = img.randomAccess();
			for (int i = 0; i < h; i++) {
				for (int j = 0; j < w; j++) {
					position[0] = j;
					position[1] = i;
					imgCursor.setPosition(position);
					// For w = 4, pixel (1, 2) reads matrix row 2*4+1 = 9 of column fr. The double
					// is narrowed to float.
					imgCursor.get().set((float) matrix.getQuick(i * w + j, fr));
				}
			}
	        try {
				container.addRowToTable(new DefaultRow(String.valueOf(fr), new DataCell[] { imgCellFac.createCell(img) }));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
        }
        // Closing after the last row is what lets a caller take the table from getContainer. Rows
        // can no longer be added after this.
        container.close();
    }

    public DataContainer getContainer() {
        return container;
    }
}
