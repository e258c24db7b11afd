/*
 * Applies the high-pass recurrence of HighPass one frame at a time, keeping each pixel's previous
 * raw and filtered value between calls, so frames must be passed in time order.
 */
package org.knime.neuro.preprocessing.temporalfilter;

import cern.colt.matrix.tfloat.FloatMatrix1D;
import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix1D;

public class IncrementalHighPass
{
	private float alpha;

	private FloatMatrix1D last_frame;

	private FloatMatrix1D last_frame_filtered;

	IncrementalHighPass(FloatMatrix2D matrix, float frequency)
	{
		float fs = frequency;
		// RC = 1 / (2 * pi * f)
		float RC = 1f / fs * 1f / 6.2831855f;
		alpha = RC / (RC + 1f);

		// Both states start as frame 0, so passing frame 0 first yields alpha times its values.
		last_frame = matrix.viewColumn(0).copy();
		last_frame_filtered = matrix.viewColumn(0).copy();
	}

	public FloatMatrix1D update_highpass(FloatMatrix1D image)
	{
		FloatMatrix1D filtered_image = new DenseFloatMatrix1D((int) image.size());

		for(int i = 0; i < image.size(); i++)
			filtered_image.setQuick(i,
					alpha * last_frame_filtered.getQuick(i) + alpha * (image.getQuick(i) - last_frame.getQuick(i)));

		last_frame = image.copy();
		last_frame_filtered = filtered_image.copy();
		return filtered_image;
	}
}
