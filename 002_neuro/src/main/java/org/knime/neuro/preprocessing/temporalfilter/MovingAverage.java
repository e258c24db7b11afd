/*
 * Replaces each frame after the first with the mean of itself and its two neighbours, in place on
 * the given matrix, during construction.
 */
package org.knime.neuro.preprocessing.temporalfilter;

import cern.colt.matrix.tfloat.FloatMatrix1D;
import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix1D;

public class MovingAverage
{
	private FloatMatrix2D matrix;

	MovingAverage(FloatMatrix2D m)
	{
		matrix = m;
		run();
	}

	private void run()
	{
		FloatMatrix1D last_frame = matrix.viewColumn(0);
		for(int i = 1; i < matrix.columns(); i++)
		{
			FloatMatrix1D current_frame = matrix.viewColumn(i);
			FloatMatrix1D next_frame = null;
			// The last frame has no successor and counts itself twice, so raw values 3, 6, 9
			// become 3, 6, 8.
			if(i + 1 < matrix.columns())
				next_frame = matrix.viewColumn(i + 1);
			else
				next_frame = current_frame;
			FloatMatrix1D averaged = average(last_frame, current_frame, next_frame);
			// the raw frame is kept as the predecessor of the next one before it is overwritten
			last_frame = current_frame.copy();
			matrix.viewColumn(i).assign(averaged);

		}
	}

	public FloatMatrix2D getResult()
	{
		// Returns the same matrix object that was passed to the constructor, now averaged.
		return matrix;
	}

	private FloatMatrix1D average(FloatMatrix1D A, FloatMatrix1D B, FloatMatrix1D C)
	{
		FloatMatrix1D result = new DenseFloatMatrix1D((int) A.size());

		for(int i = 0; i < A.size(); i++)
			result.setQuick(i, (A.getQuick(i) + B.getQuick(i) + C.getQuick(i)) / 3f);

		return result;
	}
}
