package org.knime.neuro.vis.applycolortable;

import cern.colt.matrix.tfloat.FloatMatrix2D;

/**
 * Discretise the contents of a {@link FloatMatrix2D} into bins
 * 
 *
 */
public class Discretiser {
/**
 * the input matrix that contains the floating-point values
 */
private FloatMatrix2D result;
private double[][] bin_array;
/**
 * 
 * @return Returns the result
 */
public FloatMatrix2D getResult() {

	// Replaces every value in place, so a second call would bin the bin indices again.
	for(int i=0; i<result.rows(); i++){
		for(int j=0; j<result.columns(); j++){
		
			result.setQuick(i, j, binary_search(result.getQuick(i, j), bin_array));
		}
	}
	
	return result;
}


/**
 * Constructor of {@link Discretiser}
 * @param matrix includes the floating-point-values to be binned
 * @param nr_of_values is the number of breaks
 * @param min is the minimum value of the whole motion-energy-matrix
 * @param max is the maximum value of the whole motion-energy-matrix
 */
Discretiser(final FloatMatrix2D matrix, final int nr_of_values, final double min, final double max){
	
result = matrix;
bin_array = create_binArray(min, max, nr_of_values);
}


/**
 * Searches the bin [lower, upper) containing the value.
 * @return index of the bin, or the last visited index if no bin contains the value
 */
public static int binary_search (double value, double[][] bins){
	
	// Bins must be ascending and contiguous. A value at or above the last upper bound keeps moving
	// right and returns the last index; a value below the first bound returns 0. An empty bins
	// array throws at bins[0].
	boolean found = false;
	int start = 0;
	int end = bins.length-1;
	int middle = -1;

	while(!(found) && (start <= end)){
		
		middle = start + (end - start)/2;
		
		if(value >= bins[middle][0] && value < bins[middle][1])
		{
			found = true;
		}

		else if(bins[middle][1] <= value)
		{
			start = middle+1;
		}

		else
		{
			end = middle-1;
		}
		
	}
	// Covers values in bin 0 whatever index the loop left in middle.
	if(value >= bins[0][0] && value < bins[0][1]){
		middle = 0;
	};


	return middle;
}


private double[][] create_binArray(double min, double max, int NumberOfColors)
{
	// Example: min 0, max 10, 4 colors gives step 2.5 and bins [0,2.5), [2.5,5), [5,7.5),
	// [7.5,10]. With min equal to max every bin is empty, and all values map to the last index.
	double step_size = (max-min)/NumberOfColors;
	double sum_up = min;

	double[][] bin_array = new double[NumberOfColors][2];

	for(int i=0; i<NumberOfColors; i++)
	{
		bin_array[i][0] = sum_up;
		bin_array[i][1] = (sum_up + step_size);	
		// Each lower bound is the previous upper bound, so no value falls between bins.
		sum_up = bin_array[i][1];
		if(i == NumberOfColors-1){
			// Pins the last upper bound to max, so rounding in the repeated additions cannot leave
			// it just below max.
			bin_array[i][1] = max;
		}
	}

	return bin_array;
}
}
