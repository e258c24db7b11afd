package org.knime.neuro.preprocessing.stabiliser;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.Blas;
import cern.colt.matrix.linalg.SeqBlas;

import java.util.ArrayList;
import java.util.List;

/**
 * class to correct for shifts between blocks of a movie. For every block of frames the first principal
 * component is estimated (CCIPCA); these block averages are equalised, normalised and cross-correlated with
 * the average of the first block to find the shift of each block.
 * 
 *
 */

public class Stabiliser {

	//dimensions of one frame
	private int width, height;
	// shift range the stabiliser is allowed to shift the frames in x and y dimensions
	private int shift_range;
	// maximal shift range
	private int global_shift_range;
	//index of the current block in block_lengths
	private int measurement_counter;
	//number of frames taken so far in the current block
	private int block_counter;
	private DoubleMatrix1D current_frame;
	//the eigenvectors - one for each contiguous block of measurements
	private List<DoubleMatrix1D> averages;


	//global shift

	private int global_x_shift, global_y_shift;
	int current_block_number;
	

	private List<Integer> x_shift, y_shift;
	
	private Algebra algebra = new Algebra();
	private static Blas blas =	SeqBlas.seqBlas;
	private CCIPCA ccipca;
	private List<Integer> block_lengths;
	
	/**
	 * Constructor for the stabiliser. Takes width and height and ranges of shift to be considered as well as the
	 * lengths of the blocks, each of which gets its own eigenvector
	 * @param first_frame
	 * @param w
	 * @param h
	 * @param global_range
	 * @param range
	 * @param lengths number of frames in each block
	 */
	Stabiliser(DoubleMatrix1D first_frame, int w, int h, int global_range, int range, List<Integer> lengths) {

		width = w;
		height = h;
		this.shift_range = range;
		this.global_shift_range = global_range;
		this.block_lengths = lengths;
		this.measurement_counter = 0;
		this.x_shift = new ArrayList<Integer>();
		this.y_shift = new ArrayList<Integer>();
		this.averages = new ArrayList<DoubleMatrix1D>();
		// The first frame is fed like every later one, as sample 1, so a first block of one frame
		// also ends at once.
		this.block_counter = 1;
		this.ccipca = new CCIPCA(1,width*height);
		add_next_frame(first_frame);	
		this.global_x_shift = 0;
		this.global_y_shift = 0;
		this.current_block_number = 0;
	}



	public List<DoubleMatrix1D> get_averages() {
		return this.averages;
	}

	/**
	 * Takes a new frame, from then on the data is refined to later compute the correct blockwise alignment of the dataset
	 * @param frame
	 */
	public void add_next_frame(
			DoubleMatrix1D frame) {
		
		current_frame = frame;
		
		
		
		
		// The frame is fed to the block's estimator; when the counter reaches the block length,
		// the block's eigenvector is equalised, normalised and stored, and a fresh estimator
		// starts. block_lengths must have an entry for every block reached,
		// or get(measurement_counter) runs past the list.
		this.ccipca.updateV(current_frame, this.block_counter);
		if(block_counter == block_lengths.get(measurement_counter)) {
			this.averages.add(normalise(equalise(this.ccipca.get_current_V().viewColumn(0))));
			this.ccipca = new CCIPCA(1,width*height);
			this.block_counter = 0;
			measurement_counter++;
		}
		
		
		block_counter ++;
	}
	
	
	
	public DoubleMatrix1D align_frame(DoubleMatrix1D frame,int block_number) {

		// The block shift is recomputed only when the block number changes; block 0 is the
		// reference and keeps the initial shift of 0.
		if(( block_number > 0)&&!(block_number == current_block_number)){
			int[] global_shift = cross_correlation(averages.get(block_number), averages.get(0), global_shift_range);
			System.out.println(block_number + ": " + global_shift[0] + ", " + global_shift[1]);
			// cross_correlation returns grid indices in [0, range), so subtracting range/2 gives a
			// signed offset, e.g. range 20 and maximum at (13, 8) gives shift (3, -2).
			this.global_x_shift = global_shift[0] - global_shift_range/2;
			this.global_y_shift = global_shift[1] - global_shift_range/2;
			current_block_number = block_number;
		}
		
		int current_x = 0;
		int current_y = 0;
		int x = current_x + global_x_shift;
		int y = current_y + global_y_shift;
		// One entry is recorded per call, so x_shift and y_shift hold one shift per aligned frame
		// and feed the bounds getters.
		this.x_shift.add(x);
		this.y_shift.add(y);
		
		
		return shift_frame(frame, x, y);
	}
	
	/**
	 * Same shift bookkeeping as align_frame, but no shifted frame is built.
	 */
	public void compute_alignment(DoubleMatrix1D frame,int block_number) {

		if(( block_number > 0)&&!(block_number == current_block_number)){
			int[] global_shift = cross_correlation(averages.get(block_number), averages.get(0), global_shift_range);
			System.out.println(block_number + ": " + global_shift[0] + ", " + global_shift[1]);
			this.global_x_shift = global_shift[0] - global_shift_range/2;
			this.global_y_shift = global_shift[1] - global_shift_range/2;
			current_block_number = block_number;
		}
		
		int current_x = 0;
		int current_y = 0;
		int x = current_x + global_x_shift;
		int y = current_y + global_y_shift;
		this.x_shift.add(x);
		this.y_shift.add(y);
	}
	

	public void align_blocks() {
	}

	/**
	 * shift frame A by shift_x rows and shift_y columns
	 * @param A
	 * @param shift_x
	 * @param shift_y
	 * @return
	 */
	public DoubleMatrix1D shift_frame(DoubleMatrix1D A ,int shift_x, int shift_y) {
		DoubleMatrix1D new_frame = new  DenseDoubleMatrix1D(height*width);
		for(int i=0;i<height;i++) {
			for(int j=0;j<width;j++) {
				// shift_x moves whole rows and shift_y moves columns; target pixels whose source
				// falls outside the frame stay 0. With width 4 and shift_x 1, row i reads row i-1.
				int x_pos = i*width - shift_x * width;
				int y_pos = j - shift_y;
				
				if( (x_pos >= 0) && (x_pos < A.size()) && (y_pos>=0) && (y_pos < width)){
					new_frame.setQuick(i*width + j, A.get(x_pos+y_pos));
				}
			}
		}
		return new_frame;
	}
	//add equally large DoubleMatrices
	
	private DoubleMatrix1D add(DoubleMatrix1D A, DoubleMatrix1D B) {
		DoubleMatrix1D result = new DenseDoubleMatrix1D(A.size());
		for(int i=0;i<A.size();i++) {
			result.setQuick(i,A.getQuick(i)+B.getQuick(i));
		}
		return result;
	}
	
	
	
	
	public List<Integer> get_x_shift() {
		return x_shift;
	}
	public List<Integer> get_y_shift() {
		return y_shift;
	}

	/**
	 * With no shifts recorded this returns {Integer.MAX_VALUE, Integer.MIN_VALUE}.
	 */
	public int[] get_x_bounds() {
		int[] bounds = new int[2];	
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for(int i=0;i<x_shift.size();i++) {
			if(x_shift.get(i)<min)
				min = x_shift.get(i);
			if(x_shift.get(i)>max)
				max = x_shift.get(i);
		}
		bounds[0] = min;
		bounds[1] = max;		
		return bounds;
	}

	public int[] get_y_bounds() {
		int[] bounds = new int[2];	
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for(int i=0;i<y_shift.size();i++) {
			if(y_shift.get(i)<min)
				min = y_shift.get(i);
			if(y_shift.get(i)>max)
				max = y_shift.get(i);
		}
		bounds[0] = min;
		bounds[1] = max;		
		return bounds;
	}
	public DoubleMatrix1D get_current_frame() {
		return this.current_frame;
	}
	
	
	/**
	 * Works in place: zero mean and unit sample standard deviation (divided by n-1). A constant
	 * vector gives a deviation of 0 and non-finite results.
	 */
	private DoubleMatrix1D normalise(DoubleMatrix1D A) {
		double mean = 0.;
		double stdev = 0.;
		for(int i=0;i<A.size();i++)
			mean += A.get(i);
		mean /= (double)A.size();
		for(int i=0;i<A.size();i++)
			stdev += (A.get(i)-mean) * (A.get(i)-mean);
		
		stdev = Math.sqrt(stdev/(double)(A.size()-1));
		
		for(int i=0;i<A.size();i++)
			A.setQuick(i, (A.get(i)-mean)/stdev);  
		return A;
	}
	
	//calculate the (raw, non-normalised) cross-correlation and return the coordinates of its maximum
	private int[] cross_correlation(DoubleMatrix1D A, DoubleMatrix1D B, int shift_range) {
		// The grid covers offsets -range/2 to range-1-range/2 in each direction, e.g. range 20
		// covers -10 to 9.
		double[][] cross_correlations = new double[shift_range][shift_range];
		for(int i=0;i<shift_range;i++) {
			for(int j=0;j<shift_range;j++) {
				cross_correlations[i][j] = cc(A, B, i-shift_range/2,j-shift_range/2);	
			}
		}
		return getMax(cross_correlations);
	}
	//get max from a matrix
		private int[] getMax(double[][] matrix) {
			// Ties keep the first maximum found; NaN entries never win, and an all-NaN matrix
			// gives {-1,-1}.
			double max = -Double.MAX_VALUE;
			int[] max_coord = {-1,-1};
			for(int i = 0;i < matrix.length;i++){
				for(int j = 0;j < matrix[0].length;j++){
					if(matrix[i][j] > max){
						max_coord[0] = i;
						max_coord[1] = j;
						max = matrix[i][j];
					}
				}
			}
			return max_coord;
		}
		
		private double cc(DoubleMatrix1D A, DoubleMatrix1D B, int x_shift, int y_shift) {
			
			double sum = 0.;
			// Both shifts are folded into one linear offset, so a column shift wraps into the
			// neighbouring row at the frame edges.
			int shift = width*x_shift+y_shift;
			int norm = 0;
			for(int i=0;i<A.size();i++) {
				if(i+shift>=0 && i+shift<A.size()) {
					sum +=A.get(i) * B.get(i+shift);
					norm++;
				}
			}
			return(sum/norm);
			
		}
	
		/**
		 * Works in place and assumes A.size() equals width*height: values are quantised into 4096
		 * bins, then replaced by the cumulative count of their bin, giving values from 1 to
		 * width*height.
		 */
		private DoubleMatrix1D equalise(DoubleMatrix1D A) {
			int NumberOfValues = 4096;
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for (int i = 0; i < A.size(); i++) {
				if(A.getQuick(i)<min) min = A.getQuick(i);
				if(A.getQuick(i)>max) max = A.getQuick(i);
			}

			double[][] bin_array = create_binArray(min, max, NumberOfValues);
			for (int i = 0; i < A.size(); i++) {
				A.setQuick(i, binary_search(A.getQuick(i),bin_array));
			}
			//Histogram Equalisation
			int[] histogram = new int[NumberOfValues];
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					histogram[(int)A.getQuick(i*width+j)]++;
				}
			}
			int[] cumulative_distribution = new int[NumberOfValues];
			int sum = 0;
			for (int i = 0; i < NumberOfValues; i++) {
		        sum += histogram[i];
		        cumulative_distribution[i] = sum;
		    }
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					A.setQuick(i*width+j,(cumulative_distribution[(int)A.get(i*width+j)]));
				}
			}
			return A;
		}
	
	
	
	double[][] create_binArray(double min, double max,int NumberOfColors){
		// The step divides by N+2, so the evenly spaced bins end below max and the last bin is
		// stretched up to max. Example: min 0, max 4098, N 4096 gives step 1 and a last bin [4095,
		// 4098].
		double step_size = (max-min)/(NumberOfColors+2);
		double sum_up = min;

		double[][] bin_array = new double[NumberOfColors][2];
		for(int i = 0;i < NumberOfColors; i++){
			bin_array[i][0] = sum_up;
			bin_array[i][1] = sum_up + step_size;
			sum_up += step_size;
		}
		// guarantees that the largest value enters the array
		bin_array[NumberOfColors-1][1] = max;

		return bin_array;
	}

	/**
	 * Bins must be sorted and contiguous half-open ranges. If no bin holds the value, the last
	 * probed index is returned rather than -1.
	 */
	public static int binary_search(double value, double[][] bins){
		boolean found = false;
		int start = 0;
		int end = bins.length-1;
		int middle = -1;

		while(!found &&start <= end){
			middle = start + (end-start)/2;
			if(value >= bins[middle][0] && value < bins[middle][1]){
				found = true;
				break;
			}

			if(bins[middle][1] <= value){
				start = middle+1;
			}
			else{
				end = middle-1;
			}
		}
		if(value >= bins[0][0] && value < bins[0][1]){
			middle = 0;
		}
		return middle;
		
	}
	
	
	
	

}
