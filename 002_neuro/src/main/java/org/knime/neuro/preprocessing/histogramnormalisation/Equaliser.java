package org.knime.neuro.preprocessing.histogramnormalisation;

import cern.colt.matrix.tfloat.FloatMatrix1D;

/** 
 * Call with a single-time frame and the respective image dimensions in order to do histogram
 * 	equalisation of this frame. Read the result from getResult() as soon as the object is
 * 	created (basically all the work is done by the constructor and the method calls inside)
 *  @see #getResult()
 * 
 */
public class Equaliser {
	/**
	 * Pixels are stored row-major: index i*width+j is column j of row i, so width*height must
	 * equal the frame's size.
	 */
	private int width, height;
	private FloatMatrix1D image;
	
	/**
	 * Constructor of this class. Calling with a single-time frame and the respective image dimensions in order to do histogram
	 * 	equalisation of this frame. Read the result from getResult() as soon as the object is
	 * 	created (basically all the work is done by this constructor and the method calls inside)
	 * @param frame ... time frame to do histogram equalisation (<br>)
	 * @param w ... width of image (<br>)
	 * @param h ... height of image
	 */
	Equaliser(FloatMatrix1D frame, int w, int h){
		image = frame;
		width = w; height = h;
	}
	
	/**
	 * returns the result of constructing an object of this class
	 * @return A single time frame == one histogram equalised frame
	 */
	public FloatMatrix1D getResult(){
		return equalise(image);
	}
	
	/** calculates a histogram equalisation of given FloatMatrix1D image A. 
	 * @param A ... frame
	 * @return histogram equalised frame
	 */
	private FloatMatrix1D equalise(FloatMatrix1D A){
		// Number of intensity bins; each pixel is replaced by a bin index in 0..4095, which then
		// indexes the histogram and the cumulative distribution.
		final int NumberOfValues = 4096;
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		for(int i=0; i<A.size(); i++){
			if(A.getQuick(i) < min){
				min = A.getQuick(i);
			}
			if(A.getQuick(i) > max){
				max = A.getQuick(i);
			}
		}

		final double[][] bin_array = create_binArray(min, max, NumberOfValues);

		// The passed frame is overwritten in place, so after getResult() the caller's matrix holds
		// the equalised values.
		for(int i=0; i<A.size(); i++){
			A.setQuick(i, binary_search(A.getQuick(i), bin_array));
		}

		
		int[] histogram = new int[NumberOfValues];	//create the histogram			

		for(int i=0; i<height; i++){
			for(int j=0; j<width; j++){
				histogram[(int) A.getQuick(i*width+j)] += 1;
			}
		}

		// Running sum of the histogram; the last entry equals width*height. Example: histogram
		// [2,0,3] gives [2,2,5].
		int[] cumulative_distribution = new int[NumberOfValues];	//calculation of the cumulative distribution function
		int sum = 0;
		for(int i=0; i<NumberOfValues; i++){
			sum = sum + histogram[i]; 
			cumulative_distribution[i] = sum; 
		}

		// Each pixel becomes the number of pixels whose bin index is at most its own, so outputs
		// lie in 1..width*height.
		for (int i=0; i<height; i++){	//Return to the former positions the mapped pixel values
			for (int j=0; j<width; j++){
				A.setQuick(i*width+j, cumulative_distribution[(int)A.get(i*width+j)]);
			}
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
	double[][] create_binArray(double min, double max, int NumberOfColors){
		// Example: min 0, max 4098 and 4096 bins give step 1, so the bins are [0,1), [1,2), ...,
		// with the last upper edge set to max below.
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
	public static int binary_search(final double value, final double[][] bins){
		// Bins must be ascending and contiguous. Returns the index whose [lower, upper) range
		// holds the value; if none does, it returns the last probed index.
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
		// A value inside the first bin always yields 0, wherever the search stopped.
		if(value >= bins[0][0] && value < bins[0][1]){
			middle = 0;
		}
		return middle;
	}
}
