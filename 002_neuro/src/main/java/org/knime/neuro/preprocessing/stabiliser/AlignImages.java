package org.knime.neuro.preprocessing.stabiliser;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.util.ArrayList;
import java.util.List;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * Aligns every frame to a reference frame estimated with CCIPCA. The whole corrected movie
 * (width*height rows by frames columns) is held in memory before it is written out.
 */
public class AlignImages<T extends RealType<T>> {

	/** Selected Column Index */
	private int m_colIndex = 0;
	/** Selected Dimension Index */
	private int selectedDim = 2;

	private ExecutionContext exec;
	private MatrixToImage<T> writer;
	
	AlignImages(BufferedDataTable table, ExecutionContext exe, int shift) throws CanceledExecutionException {
		/* Setting the execution context */
		exec = exe;

		/* Begin by initialising the matrix for the reading of the data */
		ReadData<T> reader = new ReadData<T>(table, m_colIndex, selectedDim);
		GetMetaData gmd = new GetMetaData<T>(table);
		int width = reader.getWidth();
		int height = reader.getHeight();
		int frames = reader.getNoOfFrames();
		int within_block_shift = shift;

		// 1. ----------------------------------------------------------------------

		/* Finding out how saperated the blocks are */
		List<Integer> blocks = gmd.getBlock_lengths();

		/* corrected_movie: temporary matrix to store the shifted movie */
		DoubleMatrix2D corrected_movie = new DenseDoubleMatrix2D(width*height, frames);
		
		/* Creating a reference frame*/
		/* 100 frames are used to create a temporary image in which the reference frame will be stored */
		/* if there are blocks, then the reference frame is taken only from the first block. */
		int n = 100;
		// The reference uses up to 100 frames. With several blocks and a first block shorter than
		// 100, it uses that block's length instead; the result is capped at the frame count. E.g.
		// blocks [40, 60] give n = 40.
		if((blocks.get(0) < 100 )&&( blocks.size() > 1)) {n = blocks.get(0);}
		if(n > frames) {n = frames;}
		
		/* Using up to 100 pictures to find the first reference frame using CCIPCA */ 
		CCIPCA pca = new CCIPCA(1, width*height);
		// Only iterations with i > 5 read a frame, so n - 6 frames from the start of the movie
		// feed the PCA, as inputs 1 to n - 6. E.g. n = 100 reads 94 frames.
		for(int i = 0; i < n; i++) {
			if(i > 5){
				pca.updateV(reader.next(), i - 5);
			}
		}
		
		DoubleMatrix1D current_frame = pca.get_current_V().viewColumn(0);			
		// Column 0 holds the reference for now; the first aligned frame overwrites it later.
		corrected_movie.viewColumn(0).assign(current_frame);
		
		/* spreading out the histogram */
		Equaliser equaliser = new Equaliser(current_frame.copy(), width, height);
		// The reference gets the same equalising and z-scoring as every frame passed to align(),
		// so both are compared on the same scale.
		Aligner aligner = new Aligner(width, height, zscore_row(equaliser.getResult()), within_block_shift);
				
		try {
			exec.checkCanceled();
		} catch (CanceledExecutionException e) {			
			throw e;
		}
		
		/* Reinitialising the reader */
		reader = new ReadData<T>(table, m_colIndex, selectedDim);
		// The reader is recreated above so that alignment starts again at the first frame. A
		// single-block movie is split into sub-blocks of up to 100 frames, each producing the
		// reference for the next.
		if(blocks.size() == 1) {
			/* Calculating the sizes for the sub blocks as the movie is completely into one*/
			List<Integer> subblocks = new ArrayList<Integer>();
			int size = 100;
			// E.g. 250 frames give 3 sub-blocks of sizes [100, 100, 50].
			int num_of_blocks = (int) Math.ceil((double)frames/size);
			int sum = 0;
			for(int i = 0; i < num_of_blocks; i++){
				int this_size = size;
				// if the sum of all prefent blocks +1 block surpasses the number of frames in the tif file, set the size of this block to <(the number of remaining frames. 
				if((sum + size) >= frames) {this_size = (frames - sum);}							
				subblocks.add(this_size);
				sum = sum + this_size;
			}
			System.out.println(subblocks.toString());
			int count = 0;
			for(int b = 0; b < num_of_blocks; b++){
				/* Each sub block gets a fresh PCA for its new reference frame.*/
				pca = new CCIPCA(1, width*height);
				for(int i = 0; i < subblocks.get(b); i++){
					
					current_frame = reader.next();
					/* spreading out the histogram */
					equaliser = new Equaliser(current_frame.copy(), width, height);
					DoubleMatrix1D normalised = zscore_row(equaliser.getResult());
					DoubleMatrix1D corrected = aligner.align(normalised, current_frame);
					corrected_movie.viewColumn(count).assign(corrected);
					
					exec.setProgress((double) count / frames);
					try {
						exec.checkCanceled();
					} catch (CanceledExecutionException e) {			
						throw e;
					}
					// The first 11 frames of each sub-block are aligned but not fed to its PCA.
					if(i > 10) {
						pca.updateV(current_frame, i - 10);
					}
					count = count+1;
				}
				/* Setting the new reference frame */
				equaliser = new Equaliser(pca.get_current_V().viewColumn(0).copy(), width, height);			
				aligner.set_reference(zscore_row(equaliser.getResult()));
				
			}
		}else{
			/* index that will help us to write the frames in the corrected_movie matrix */
			int offset = 0;
			/* block alignment */
			for(int i = 0; i < blocks.size(); i++) { 
				/* Each block gets a fresh PCA for its new reference frame.*/
				pca = new CCIPCA(1, width*height);
				
				/* go through all the frames of each block */
				for(int j = 0; j < blocks.get(i); j++){
					current_frame = reader.next();
					// Within each block, only frames from the seventh on update that block's PCA;
					// all frames are still aligned.
					if(j > 5){
						pca.updateV(current_frame, j - 5);
					}
					
					// offset is the sum of all earlier block lengths; e.g. blocks [40, 60] write
					// the second block into columns 40 to 99.
					int index = offset + j;			
					/* spreading out the histogram */
					equaliser = new Equaliser(current_frame.copy(), width, height);
					DoubleMatrix1D normalised = zscore_row(equaliser.getResult());
					DoubleMatrix1D corrected = aligner.align(normalised, current_frame);
					corrected_movie.viewColumn(index).assign(corrected);
					
					/* setting the progess */										
					exec.setProgress((double) index / frames);
					
					try {
						exec.checkCanceled();
					} catch (CanceledExecutionException e) {			
						throw e;
					}
				}
				
				/* Setting the new reference frame */
				equaliser = new Equaliser(pca.get_current_V().viewColumn(0).copy(), width, height);			
				aligner.set_reference(zscore_row(equaliser.getResult()));
				
				offset = offset + blocks.get(i);
			}
		}
		
		int[] x_bounds = aligner.get_x_bounds();
		int[] y_bounds = aligner.get_y_bounds();    
		
		System.out.println(aligner.get_x_shift());
		System.out.println(aligner.get_y_shift());
		// The writer receives the corrected movie; the local reference is dropped afterwards.
		writer = new MatrixToImage<T>(exec, table, corrected_movie, width, height, blocks, gmd.getBlock_names(), y_bounds, x_bounds, new ImgPlusCellFactory(exe));
		
		corrected_movie = null;
		System.gc();
	}

	public BufferedDataTable[] getTable() throws CanceledExecutionException {
		
		BufferedDataTable[] t = null;
		try {
			t = new BufferedDataTable[] { exec.createBufferedDataTable(
					writer.getContainer().getTable(), exec) };
		} catch (CanceledExecutionException e) {			
			throw e;
		}
		return t;
		
	}

	/**
	 * Normalizes a movie by z-scoring its rows
	 */
	private DoubleMatrix2D zscore(DoubleMatrix2D matrix) {
		// Z-scores each row in place, i.e. one pixel's values across all frames.
		for (int i = 0; i < matrix.rows(); i++) {
			matrix.viewRow(i).assign(zscore_row(matrix.viewRow(i)));
		}
		return matrix;
	}

	/**
	 * Normalizes a frame
	 */
	private DoubleMatrix1D zscore_row(DoubleMatrix1D row) {

		double mean = 0;
		double var = 0;
		double sd = 0;

		// Compute mean
		for (int i = 0; i < row.size(); i++) {
			mean += row.getQuick(i);
		}
		mean = mean / row.size();

		// compute central moments
		for (int i = 0; i < row.size(); i++) {
			double d = row.getQuick(i) - mean;
			var += d * d;			
		}
		// Sample standard deviation with n - 1. E.g. values 1, 2, 3 give mean 2, squared
		// deviations summing to 2, sd 1, and the result -1, 0, 1. The row is changed in place and
		// then returned.
		sd = Math.sqrt((1 / (((double) row.size() - 1)) * var));
		
		for (int i = 0; i < row.size(); i++) {
			row.setQuick(i, (row.getQuick(i) - mean) / sd);
		}

		return row;
	}
}
