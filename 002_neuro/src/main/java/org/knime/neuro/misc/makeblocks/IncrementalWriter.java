/*
 * Turns block matrices back into 3-D float images and collects them as rows of a one-column table
 * of image cells named "movies". Construction fixes the frame width and height and opens the
 * container; write_block is then called once per block, and getContainer closes the container, so
 * it belongs after the last write.
 */
package org.knime.neuro.misc.makeblocks;

import cern.colt.matrix.tfloat.FloatMatrix2D;

import java.io.IOException;

import net.imglib2.RandomAccess;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.Axes;
import net.imglib2.meta.ImgPlus;
import net.imglib2.meta.axis.DefaultLinearAxis;
import net.imglib2.type.numeric.real.FloatType;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/** incremental write movie blocks to type ImgPlusCell<FloatType>
 * needed for further processing.
 * 
 *
 */

public class IncrementalWriter {

	private BufferedDataContainer container;
	private int width;
	private int height;
	private DataTableSpec m_outSpec;
	private ImgPlusCellFactory CellFactory; 


	IncrementalWriter(int w, int h, ImgPlusCellFactory imgCellFactory, ExecutionContext exec) {
		CellFactory = imgCellFactory;
		width = w;
		height = h;
		final DataColumnSpecCreator c = new DataColumnSpecCreator("movies", ImgPlusCell.TYPE
				);
		m_outSpec = new DataTableSpec(new DataColumnSpec[]{c.createSpec()});                

		container = exec.createDataContainer(m_outSpec);
	}

	/**
	 * The matrix must use the layout BlockwiseReader produces, rows as pixel positions y * width +
	 * x and columns as frames, and block_length must not exceed matrix.columns().
	 */
	public void write_block(FloatMatrix2D matrix, int block_length, String block_name) {
		// transform matrix to imgpluscell

		int[] dim = new int[3];
		dim[0] = width; 
		dim[1] = height;
		dim[2] = block_length;
		ImgPlus<FloatType> Img = new ImgPlus<FloatType>(new ArrayImgFactory()
		.create(dim, new FloatType()));
		// Axes are labelled X, Y and Z, so the frame axis of each block comes out as Z.
		Img.setAxis(new DefaultLinearAxis(Axes.X), 0);
		Img.setAxis(new DefaultLinearAxis(Axes.Y), 1);
		Img.setAxis(new DefaultLinearAxis(Axes.Z), 2);



		RandomAccess<FloatType> ImgCursor = Img.randomAccess();
		int[] position = new int[3]; 
		for (int fr = 0; fr < block_length; fr++) { 
			for (int i = 0; i<height;i++) { // loop in each frame
				for (int j = 0; j<width;j++) {   
					position[0] = j;
					position[1] = i;
					position[2] = fr;

					ImgCursor.setPosition(position);
					ImgCursor.get().set(matrix.getQuick(i*width + j, fr)); 
				}
			}


		}


		try {
			// The IOException from cell creation is rethrown unchecked so that write_block needs
			// no throws clause; the row key is the given block_name.
			container.addRowToTable(new DefaultRow(block_name, CellFactory.createCell(Img)));
		} catch (IOException e) {
			throw new RuntimeException(e);
		};



	}
	public BufferedDataContainer getContainer() {
		container.close();
		return container;
	}

}
