package org.knime.neuro.preprocessing.histogramnormalisation;

import cern.colt.matrix.tfloat.FloatMatrix1D;
import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix2D;

import java.util.List;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;

/**
 * Call with a reader delivering single time frames. This is used for histogram equalisation, image per image
 * 	using the code from class Equaliser or for histogram matching of each block to its first image.
 * 	Read the result, a FloatMatrix2D of size (dim1*dim2 x frames), using getResult() as soon as the object is created
 * 	(basically all the work is done by the constructor)
 * @see #getResult()
 * 
 */
public class HistogramNormalisation {
	private ReadData reader;
	private FloatMatrix2D matrix;
	private int height, width, frames;
	private ExecutionContext exec;
	private final int NumberOfValues = 4096;
	private List<Integer> block_lengths;
	
	/**
	 * Constructor of this class. Call with a reader delivering single time frames. This is used for histogram equalisation, image per image
	 * using the code from class Equaliser or for histogram matching of each block to its first image.
	 * 	Read the result using getResult() as soon as the object is created (basically all the work is done by the constructor).
	 * @param r ... reader (<br>)
	 * @param method ... selected method. <i>equalise</i> or <i>match</i> =>
	 * the first frame's histogram is taken as reference (<br>)
	 * @param e ... Executioncontext (<br>)
	 * @param blocks ... list of containing the length of each block
	 */
	HistogramNormalisation(ReadData r, String method, ExecutionContext e, List<Integer> blocks) throws CanceledExecutionException{
		reader = r;
		height = reader.getHeight();
		width = reader.getWidth();
		frames = reader.getNoOfFrames();
		exec = e;
		block_lengths = blocks;
		
		// One column per frame over all blocks, width*height rows; width and height come from the
		// reader's first stack.
		matrix = new DenseFloatMatrix2D(width*height, frames);
		
		// The strings must match the dialog's action commands; any other value leaves the matrix
		// all zeros.
		if(method.equals("equalise")) equalise();
		if(method.equals("match")) histogram_matching();
	}
	
	
	
	/**
	 * apply histogram equalisation for each time frame
	 */
	private void equalise() throws CanceledExecutionException{
		FloatMatrix1D image;
		Equaliser equ;

		int i=0;
		while(reader.hasNext()){
			image = reader.next();
			equ = new Equaliser(image, width, height);
			// Column i is the i-th frame in reading order across all blocks.
			matrix.viewColumn(i).assign(equ.getResult());
			
			try { //check progess
				exec.checkCanceled();
				// Progress is the share of all frames handled so far.
				exec.setProgress(i/(double)frames);
			} catch (CanceledExecutionException e) {
				throw e;
			}
			++i;					
		}
	}
	
	
	/**
	 * apply histogram matching using the first image of each block as reference
	 */
	private void histogram_matching() throws CanceledExecutionException{
		// compute_CDF discretises the frame in place, so column 0 receives bin indices on the same
		// 0..4095 scale as the matched frames.
		FloatMatrix1D reference = reader.next();						//firstframe is the reference
		int[] reference_CDF = compute_CDF(reference);					//estimate CDF of reference
		matrix.viewColumn(0).assign(reference);													//set first column to the reference

		FloatMatrix1D image;
		// counter is the position within the current block; it starts at 1 because the first frame
		// has already been consumed.
		int block = 0, counter = 1;
		int i;
		
		for(i=1; reader.hasNext(); ++i){												//iterate through rest of images...
			// Example: with block lengths [3,2], frames 0 to 2 form block 0; after frame 2 the
			// counter reaches 3 (a first block of one frame has ended at once), and frame 3 starts block 1.
			if(counter == block_lengths.get(block)){
				++block;
				counter = 0;
			}
			image = reader.next();
			int[] this_CDF = compute_CDF(image);						//calculate the CDF from this image
			
			// counter 0 marks the first frame of a new block; its own CDF becomes the reference,
			// so that frame is matched against itself.
			if(counter == 0) reference_CDF = this_CDF.clone(); 		// ...if next block then take first frame as reference
			
			int k, pos, density;
			for(int j=0;j<image.size();++j){						//iterate over all pixels
				// The image was already discretised by compute_CDF, so each value is a valid bin
				// index.
				density = this_CDF[(int)image.getQuick(j)];			//take the CDF value of this pixel
				
				pos=0;
				// Finds the first reference bin whose cumulative count reaches the density, else
				// the last bin. Example: reference [2,2,5] and density 2 give pos 0.
				for(k=0;k<reference_CDF.length;++k){				//search lookup table for position to find entry with the same density number
					pos = k; 
					if(reference_CDF[k] >= density)break;		//end loop earlier
				}
				matrix.viewColumn(i).setQuick(j, pos);
			}
			
			
			//increase counter of current block
			++counter;
			
			try { //check progess
				exec.checkCanceled();
				exec.setProgress(i/(double)frames);
			} catch (CanceledExecutionException e) {
				throw e;
			}
		}
	}
	
	
	/**
	 * Calculates the cumulative density function for given single-time frame image
	 * @param image ... time frame of which to calculate the density function
	 * @return array containing the CDF
	 */
	private int[] compute_CDF(FloatMatrix1D image){
		// The passed image is modified: its intensities are replaced by bin indices.
		FloatMatrix1D A = discretise(image);
		
		int[] histogram = new int[NumberOfValues];	//create the histogram				
        for(int i=0; i<height; i++){
                for(int j=0; j<width; j++){
                        histogram[(int) A.getQuick(i*width+j)] += 1;
                }
        }

        int[] cumulative_distribution = new int[NumberOfValues];	//calculation of the cumulative distribution function
        int sum = 0;
        for(int i=0; i<NumberOfValues; i++){
                sum = sum + histogram[i];
                cumulative_distribution[i] = sum;
        }
        return cumulative_distribution;     
	}
	
	
	/**
	 * @param image ... single time frame image
	 * @return discretised single time frame
	 */
	private FloatMatrix1D discretise(FloatMatrix1D image){
		
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		FloatMatrix1D A = image;
		
		// Minimum and maximum over the whole frame set the range of the bins.
		for(int i=0; i<A.size(); i++){
			if(A.getQuick(i) < min){
				min = A.getQuick(i);
			}
			if(A.getQuick(i) > max){
				max = A.getQuick(i);
			}
		}

        double[][] bin_array = create_binArray(min, max, NumberOfValues);
		
		for(int i=0; i<A.size(); i++){
			A.setQuick(i, binary_search(A.getQuick(i), bin_array));
		}
		return A;
	}
	
	/**
	 * @param min ... Smallest intensity of current time frame
	 * @param max ... Highest intensity of current time frame
	 * @param NumberOfColors ... number of bins
	 * @return an array of the size of bins*2 where for every bin the upper and lower edges 
	 * 						are saved. <BR> [bincenter][0] <-- lower edge <BR> [bincenter][1] <-- upper edge
	 */
	private double[][] create_binArray(double min, double max, int NumberOfColors){
        // Same binning as in Equaliser.create_binArray.
        final double step_size = (max-min)/(NumberOfColors+2);
        double sum_up = min;
       
        double[][] bin_array = new double[NumberOfColors][2];
       
        for(int i=0; i<NumberOfColors; i++ ){
                bin_array[i][0] = sum_up;
                bin_array[i][1] = sum_up+step_size;
                sum_up = sum_up+step_size;
        }
        bin_array[NumberOfColors-1][1] = max;
        return bin_array;
	}
	
	/**
	 * @param value ... Intensity value of current point 
	 * @param bins ... binarray from private double[][] create_binArray accordingly
	 * @return position in bin array (histogram index)
	 */
	private int binary_search(double value, double[][] bins){
        // Same search as in Equaliser.binary_search.
        boolean found = false;
        int start = 0;
        int end = bins.length-1;
        int middle = -1;

        while(found == false && start <= end){
                middle = start + ((end - start) / 2);
                if(value >= bins[middle][0] && value < bins[middle][1]){
                        found = true;
                }
                else if(bins[middle][1] <= value){
                        start = middle + 1;
                }
                else{
                        end = middle - 1;
                }
        }
        if(value >= bins[0][0] && value < bins[0][1]){
            middle = 0;
        }
        return middle;
	}
	
	/**
	 * returns the result of constructing an object of this class
	 * @return A  FloatMatrix2D of size (dim1*dim2 x frames) where one column
	 * 			represents one equalised/matched frame
	 */
	public FloatMatrix2D getResult(){
		return matrix;
	}
}
