/*
 * Stabilises an image movie in three passes over the input table, each reading the frames from the
 * start. The first pass feeds every frame to a Stabiliser to find relative shifts. The second pass
 * computes each frame's alignment, tagged with the index of the block it belongs to. The third
 * pass shifts each frame by its stored x and y shift, gathers the frames into one matrix per block
 * and hands each full block to an IncrementalWriter sized from the Stabiliser's bounds. Progress
 * runs in thirds, one per pass, and getTable relies on the writer built here.
 */
package org.knime.neuro.preprocessing.stabiliser;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.util.List;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

public class AlignBlocks<T extends RealType<T>> {

	/** Selected Column Index */
	private int m_colIndex = 0;
	/** Selected Dimension Index */
	private int selectedDim = 2;

	private ExecutionContext exec;
	
	IncrementalWriter writer;
	
	AlignBlocks(BufferedDataTable table, ExecutionContext exe, int shift) throws CanceledExecutionException {
		/* Setting the execution context */
		exec = exe;

		// The reader only moves forward through next(), so each pass builds a fresh one to start
		// again at the first frame.
		ReadData<T> reader = new ReadData<T>(table, m_colIndex, selectedDim);
		int height = reader.getHeight();
		int width = reader.getWidth();		
		int frames = reader.getNoOfFrames();
		GetMetaData gmd = new GetMetaData<T>(table);
		/* Retrieve the list of block lengths/sizes */
		List<Integer> measurement_lengths = gmd.getBlock_lengths();
		
		
		//1. Do online alignment to find the relative shifts of each frame
		//2. Memorize the shifts that need to be applied to reach maximal size bounds for the movie
		//3. do alignment by matrix shift and store the corresponding matrix
		//4. Create an empty Image, set the proper dimensionality, then copy over all values
				
		// 1. ----------------------------------------------------------------------
		Stabiliser stab = new Stabiliser(reader.next(), width, height, shift,
				5, measurement_lengths);
		// The loop starts at 1 because frame 0 already went to the Stabiliser constructor.
		// Progress here covers the first third, e.g. frames = 300 and i = 150 gives 150 / 900 =
		// 1/6.
		for (int i = 1; i < frames; i++) {
			DoubleMatrix1D current_frame = reader.next();			
			stab.add_next_frame(current_frame);
			exec.setProgress((double) i / (3*frames));
		}
		
		try {
			exec.checkCanceled();
		} catch (CanceledExecutionException e) {
			throw e;
		}
				
		// 2. ----------------------------------------------------------------------
		/* reinitialize fields */
		reader = new ReadData<T>(table, m_colIndex, selectedDim);
		int block_number = 0;
		int counter = 0;
		for (int i = 0; i < frames; i++) {
			// get a new block if necessary
			if (counter == measurement_lengths.get(block_number)) {
				block_number++;
				counter = 0;
			}
			DoubleMatrix1D current_frame = reader.next();

			stab.compute_alignment(current_frame, block_number);
			exec.setProgress((double) (frames + i) / (3*frames));
			try {
				exec.checkCanceled();
			} catch (CanceledExecutionException e) {
				throw e;
			}
			counter++;
		}

		// 3. ----------------------------------------------------------------------
		List<Integer> x_shifts = stab.get_x_shift();
		List<Integer> y_shifts = stab.get_y_shift();
		
		System.out.println(x_shifts.toString());
		System.out.println(y_shifts.toString());
		
		int[] x_bounds = stab.get_x_bounds();
		int[] y_bounds = stab.get_y_bounds();    
		
		writer = new IncrementalWriter(width, height, y_bounds, x_bounds, new ImgPlusCellFactory(exec), exec, table);

		
		// 4 ----------------------------------------------------------------------
		
		reader = new ReadData<T>(table, m_colIndex, selectedDim);
		block_number = 0;
		counter = 0;
		// Each column holds one shifted frame flattened to width*height values, and there is one
		// column per frame of the block.
		DoubleMatrix2D block = new DenseDoubleMatrix2D(width*height, measurement_lengths.get(block_number));
		for (int i = 0; i < frames; i++) {
			
			DoubleMatrix1D current_frame = reader.next();
			block.viewColumn(counter).assign(stab.shift_frame(current_frame, x_shifts.get(i), y_shifts.get(i)));
			exec.setProgress((double) (2*frames + i) / (3*frames));
			try {
				exec.checkCanceled();
			} catch (CanceledExecutionException e) {
				throw e;
			}
			counter++;
			// A full block is written with its name from the metadata. The check below stops a new
			// matrix from being made after the last block.
			if (counter == measurement_lengths.get(block_number)) {
				writer.write_block(block, measurement_lengths.get(block_number), gmd.getBlock_names().get(block_number).toString());
				block_number++;
				counter = 0;
				if (block_number < measurement_lengths.size()) {
					block = new DenseDoubleMatrix2D(width*height, measurement_lengths.get(block_number));
				}
			}
		}
	}

	/***************************************************************************/

	public BufferedDataTable[] getTable() throws CanceledExecutionException {
		BufferedDataTable[] t = null;
		try {
			t = new BufferedDataTable[] { exec.createBufferedDataTable(writer.getContainer().getTable(),
					exec) };
		} catch (CanceledExecutionException e) {			
			throw e;
		}
		return t;
	}

}
