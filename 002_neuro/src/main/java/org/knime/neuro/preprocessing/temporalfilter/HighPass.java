/*
 * Runs a first-order high-pass filter along time for every pixel of a pixel-by-frame matrix, in
 * place and row by row, checking for cancellation and reporting progress through the execution
 * context after each row.
 */
package org.knime.neuro.preprocessing.temporalfilter;

import cern.colt.matrix.tfloat.FloatMatrix1D;
import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix1D;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;

public class HighPass
{

	private float alpha;

	private ExecutionContext exe;

	HighPass(float frequency, ExecutionContext exec)
	{
		this.exe = exec;
		float fs = frequency;
		// RC = 1 / (2 * pi * f)
		float RC = 1f / fs * 1f / 6.2831855f;
		// A larger cutoff gives a smaller alpha: 0.05 gives RC ≈ 3.18 and alpha ≈ 0.761, while
		// 0.45 gives alpha ≈ 0.261, so more slow change is removed.
		alpha = RC / (RC + 1f);
	}

	private FloatMatrix1D remove_artifact(FloatMatrix1D vector, float init)
	{
		// Filters the first 50 samples backwards starting from init and returns them in their
		// original order as a view; the vector needs at least 50 samples.
		FloatMatrix1D first_part = vector.viewPart(0, 50);
		first_part = first_part.viewFlip();
		first_part = high_pass_with_init(first_part, init);
		return first_part.viewFlip();
	}

	public FloatMatrix2D high_pass_filter(FloatMatrix2D matrix) throws CanceledExecutionException
	{
		System.out.println("rows: " + matrix.rows());
		for(int i = 0; i < matrix.rows(); i++)
		{
			matrix.viewRow(i).assign(high_pass(matrix.viewRow(i)));
			// cancel
			try
			{
				exe.checkCanceled();
				exe.setProgress(((float) i) / (float) matrix.rows());
			}
			catch(CanceledExecutionException e)
			{
				throw e;
			}
		}
		return matrix;
	}

	private FloatMatrix1D high_pass(FloatMatrix1D vector)
	{
		FloatMatrix1D filtered_vector = new DenseFloatMatrix1D((int) vector.size());

		filtered_vector.setQuick(0, vector.getQuick(0));
		// y[i] = alpha * (y[i-1] + x[i] - x[i-1]) with y[0] = x[0]; at alpha 0.761 a constant 5,
		// 5, 5 becomes 5, 3.805, 2.896.
		for(int i = 1; i < vector.size(); i++)
			filtered_vector.setQuick(i, alpha * filtered_vector.getQuick(i - 1) + alpha
					* (vector.getQuick(i) - vector.getQuick(i - 1)));

		return filtered_vector;
	}

	private FloatMatrix1D high_pass_with_init(FloatMatrix1D vector, float init)
	{
		FloatMatrix1D filtered_vector = new DenseFloatMatrix1D((int) vector.size());

		filtered_vector.setQuick(0, init);
		for(int i = 1; i < vector.size(); i++)
			filtered_vector.setQuick(i, alpha * filtered_vector.getQuick(i - 1) + alpha
					* (vector.getQuick(i) - vector.getQuick(i - 1)));

		return filtered_vector;
	}
}
