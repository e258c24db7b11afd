/*
 * Rebuilds a table of 3-D float images from a pixel-by-frame matrix, in which row y*width+x holds
 * one pixel and each column is one frame. The constructor does all the work. It copies the given
 * table's column names and types into an output spec. Then, for each entry of lengths, it cuts the
 * next run of matrix columns into a width×height×length image, pairs it with the next table row
 * and writes the result to a container. The container is closed before the constructor returns, so
 * getContainer is read afterwards.
 */
package org.knime.neuro.movie.splitmovie;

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
 * This class contains a method to write a Data Table which represents a matrix to
 * a data Table containing Images
 * 
 * 
 */
public class MatrixToImage<T extends RealType<T>> {
    /**
     * Receives one row per block and is closed at the end of the constructor.
     */
    private BufferedDataContainer container;

    private DataTableSpec m_outSpec;

    private int height;

    private int width;

    private int m_colIndex = 0;

    private int selectedDim = 2;

    MatrixToImage(final ExecutionContext exec, final DataTable table,
            final FloatMatrix2D matrix, final int w, final int h, final List<Integer> lengths, final List<String> names,
            final ImgPlusCellFactory imgCellFactory) throws CanceledExecutionException {

        width = w;
        height = h;

        // Each output column copies one input column's name and type, so the image cells written
        // to column 0 sit under the input's first column spec.
        DataColumnSpec[] allColSpecs =
                new DataColumnSpec[table.getDataTableSpec().getNumColumns()];
        for (int i = 0; i < allColSpecs.length; i++) {
            allColSpecs[i] =
                    new DataColumnSpecCreator(table.getDataTableSpec()
                            .getColumnSpec(i).getName(), table
                            .getDataTableSpec().getColumnSpec(i).getType())
                            .createSpec();
        }
        m_outSpec = new DataTableSpec(allColSpecs);
        container = exec.createDataContainer(m_outSpec);

        //go along time steps
        int offset = 0;
        RowIterator iterator = table.iterator();
        DataRow row = null;
        // offset is the matrix column where the current block starts and advances by each block's
        // length, so lengths [10, 5] give offsets 0 and 10. The table needs at least as many rows
        // as lengths has entries, because each block consumes one row through iterator.next().
        for (int block = 0; block < lengths.size(); block++) {

            int[] dim = new int[3];
            dim[0] = width;
            dim[1] = height;
            dim[2] = lengths.get(block);

            ImgPlus<FloatType> Img =
                    new ImgPlus<FloatType>(new ArrayImgFactory()
                            .create(dim, new FloatType()));

            Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
            Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
            Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);

            RandomAccess<FloatType> ImgCursor = Img.randomAccess();

            int[] position = new int[3];

            for (int fr = 0; fr < lengths.get(block); fr++) {

                for (int i = 0; i < height; i++) {

                    for (int j = 0; j < width; j++) {

                        position[0] = j;
                        position[1] = i;
                        position[2] = fr;

                        ImgCursor.setPosition(position);

                        // Pixel (x=j, y=i) of frame fr reads matrix row i*width+j and column
                        // offset+fr. With width 4, pixel (1,2) of frame 0 in the second block
                        // above reads row 9, column 10.
                        ImgCursor.get().set(
                                matrix.getQuick(i * width + j, offset + fr));

                    }
                }
            }
            offset = offset + lengths.get(block);
            
            row = iterator.next();
            
            
            try {
                DataCell[] cells = new DataCell[table.getDataTableSpec().getNumColumns()];
                // Column 0 gets the new image and columns 1 onward come from the matching input
                // row. The row key is taken from names at the same block index.
                cells[0] = imgCellFactory.createCell(Img);
                
                for (int i = 1; i < cells.length; i++) {
                    cells[i] = row.getCell(i);
                }
                DataRow new_row = new DefaultRow(names.get(block),cells);
                
                container.addRowToTable(new_row);
                
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            try {
                exec.checkCanceled();
                // Progress is the block index over the block count, so it reaches (n-1)/n after
                // the last block.
                exec.setProgress((float) (block) / lengths.size());
            } catch (CanceledExecutionException e) {
                throw e;
            }
        }
        container.close();
    }

    public DataContainer getContainer() {
        return container;
    }

}
