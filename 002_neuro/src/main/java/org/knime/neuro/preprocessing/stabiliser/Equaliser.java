package org.knime.neuro.preprocessing.stabiliser;

import cern.colt.matrix.DoubleMatrix1D;

/**
 * Histogram equalisation of one width x height frame. The frame passed in is rewritten in place.
 */
public class Equaliser {
	private DoubleMatrix1D image;
	private int width, height;
	
	Equaliser(DoubleMatrix1D frame, int w, int h) {
		image = frame;
		width = w;
		height = h;
	}
	
	/**
	 * Each call works on the already rewritten image, so repeated calls equalise again.
	 */
	public DoubleMatrix1D getResult() {
		return equalise(image);
	}
	
	// 4096 values correspond to 12 bit data, for 8 bit use NumberOfValues = 256
	private DoubleMatrix1D equalise(DoubleMatrix1D A) {
		int NumberOfValues = 4096;

		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		for (int i = 0; i < A.size(); i++) {
			if (A.getQuick(i) < min) {
				min = A.getQuick(i);
			}
			if (A.getQuick(i) > max) {
				max = A.getQuick(i);
			}
		}

		// Values are first replaced by bin indices 0..NumberOfValues-1, so the histogram can be
		// indexed by value directly.
		double[][] bin_array = create_binArray(min, max, NumberOfValues);

		for (int i = 0; i < A.size(); i++) {
			A.setQuick(i, binary_search(A.getQuick(i), bin_array));
		}

		int[] histogram = new int[NumberOfValues];
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// 12 bit
				histogram[(int) A.getQuick(i*width + j)] += 1;
			}
		}

		// Output values are cumulative counts, so they range up to width*height, not up to 4095. A
		// 100x100 frame can reach 10000.
		int[] cumulative_distribution = new int[NumberOfValues];
		int sum = 0;
		for (int i = 0; i < NumberOfValues; i++) {
			sum += histogram[i];
			cumulative_distribution[i] = sum;
		}
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// 12 bit
				A.setQuick(i*width + j,
						cumulative_distribution[(int) A.get(i*width + j)]);
			}
		}

		return A;
	}

	/**
	 * Creates a min-max array for the interpolation.
	 * 
	 * @param min
	 * @param max
	 * @param NumberOfColors
	 * @return bin_array
	 */
	double[][] create_binArray(double min, double max, int NumberOfColors) {
		// The step divides by NumberOfColors + 2, so regular bins cover less than max - min. For
		// example, with min 0, max 4098 and 4096 bins, the step is 1.
		double step_size = (max - min) / (NumberOfColors + 2);
		double sum_up = min;

		double[][] bin_array = new double[NumberOfColors][2];
		for (int i = 0; i < NumberOfColors; i++) {
			bin_array[i][0] = sum_up;
			bin_array[i][1] = sum_up + step_size;
			sum_up += step_size;
		}

		// Stretching the last bin to max covers the rest. In the example above it becomes [4095,
		// 4098).
		bin_array[NumberOfColors - 1][1] = max;

		return bin_array;
	}

	/**
	 * Searches for the index of the bin that the value lies in.
	 * 
	 * @param value
	 * @param bins
	 * @return index
	 */
	public static int binary_search(double value, double[][] bins) {

		boolean found = false;

		int start = 0, end = (bins.length - 1), middle = -1;

		while (!found && start <= end) {

			middle = start + ((end - start) / 2);

			if (value >= bins[middle][0] && value < bins[middle][1]) {
				found = true;
			} else if (bins[middle][1] <= value) {
				start = middle + 1;
			} else {
				end = middle - 1;
			}
		}

		// value is from bin[0][0] to bin[0][1]
		if (value >= bins[0][0] && value < bins[0][1]) {
			middle = 0;
		}

		return middle;
	}
}
