/*
 * Smooths frames one at a time: each output pixel is alpha times the new value plus (1 - alpha)
 * times the previous output, starting from frame 0 of the given matrix.
 */
package org.knime.neuro.preprocessing.temporalfilter;

import cern.colt.matrix.tfloat.FloatMatrix1D;
import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix1D;

public class IncrementalLowPass
{
	private float alpha;

	private FloatMatrix1D last_frame_filtered;

	IncrementalLowPass(FloatMatrix2D matrix, float frequency)
	{
		float fs = frequency;
		// RC = 1 / (2 * pi * f)
		float RC = 1f / fs * 1f / 6.2831855f;
		alpha = 1f / (RC + 1f);

		last_frame_filtered = matrix.viewColumn(0).copy();
	}

	public FloatMatrix1D update_lowpass(FloatMatrix1D image)
	{
		FloatMatrix1D filtered_image = new DenseFloatMatrix1D((int) image.size());

		for(int i = 0; i < image.size(); i++)
			filtered_image.setQuick(i, alpha * image.getQuick(i) + (1f - alpha) * last_frame_filtered.getQuick(i));

		// Stored as a copy so that later changes to the returned vector do not alter the filter
		// state.
		last_frame_filtered = filtered_image.copy();
		return filtered_image;
	}
}
