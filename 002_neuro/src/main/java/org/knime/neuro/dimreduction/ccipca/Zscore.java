/*
 * Keeps running per-column totals of values and squared values over a series of images, and uses
 * them to standardise vectors. Each update_zscore call adds one image and recomputes the mean and
 * the sample variance from the totals alone, so no earlier image has to be stored. apply_zscore
 * subtracts that mean and divides by the square root of that variance. update_zscore has to run
 * before apply_zscore; before any update both mean and variance are zero, and dividing by their
 * root gives NaN or infinite values.
 */
package org.knime.neuro.dimreduction.ccipca;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.algo.DoubleBlas;
import cern.colt.matrix.tdouble.algo.SmpDoubleBlas;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;

public class Zscore {

	private DoubleMatrix1D zscore_mean;
	private DoubleMatrix1D zscore_sd;
	/**
	 * Running sum of every image seen so far, per column; sum_of_squares_x holds the matching sum
	 * of squared values.
	 */
	private DoubleMatrix1D sum_x;
	private DoubleMatrix1D sum_of_squares_x;
	private DenseDoubleAlgebra algebra;
	/**
	 * Static, so each new instance replaces the object that every instance shares.
	 */
	private static DoubleBlas blas;

	Zscore(int number_of_columns) {
		zscore_mean = new DenseDoubleMatrix1D(number_of_columns);
		zscore_sd = new DenseDoubleMatrix1D(number_of_columns);
		sum_x = new DenseDoubleMatrix1D(number_of_columns);
		sum_of_squares_x = new DenseDoubleMatrix1D(number_of_columns);

		algebra = new DenseDoubleAlgebra();
		blas = new SmpDoubleBlas();
	}

	/*
	 * Calculates the zscores based on previous values. Over time*
	 * 
	 * Sum_x == Sums of all the values until now
	 */
	public void update_zscore(DoubleMatrix1D image, int n) {
		// n is the zero-based index of this image, so n+1 images are counted after it is added.
		// For values 2 then 4 with n=1: sum 6, sum of squares 20, mean 6/2 = 3, variance (2*20 -
		// 36)/(2*1) = 2.
		sum_x = add(sum_x, image);

		sum_of_squares_x = add(sum_of_squares_x, square(image));

		// mean
		zscore_mean = sum_x.copy();
		blas.dscal(1.0 / (n + 1), zscore_mean);

		// standard deviations
		DoubleMatrix1D sum_of_squares_copy = sum_of_squares_x.copy();
		// Computes ((n+1)*sum of squares - sum^2) / ((n+1)*n), the sample variance with divisor n;
		// zscore_sd stores this variance, not its root. For n = 0 this is 0/0, so it is NaN.
		blas.dscal(n + 1, sum_of_squares_copy);
		zscore_sd = subtract(sum_of_squares_copy, square(sum_x));
		blas.dscal(1.0 / ((n + 1) * (n)), zscore_sd);

	}

	public DoubleMatrix1D apply_zscore(DoubleMatrix1D vector) {
		// Writes the result back into the caller's vector, which is changed as well as returned.
		vector.assign(subtract(vector, zscore_mean));
		vector.assign(divide(vector, square_root(zscore_sd)));
		return vector;
	}

	private DoubleMatrix1D add(final DoubleMatrix1D A, final DoubleMatrix1D B) {
		DoubleMatrix1D result = new DenseDoubleMatrix1D((int) A.size());
		for (int i = 0; i < A.size(); i++) {
			result.setQuick(i, A.getQuick(i) + B.getQuick(i));
		}
		return result;
	}

	private DoubleMatrix1D subtract(final DoubleMatrix1D A,
			final DoubleMatrix1D B) {
		DoubleMatrix1D result = new DenseDoubleMatrix1D((int) A.size());
		for (int i = 0; i < A.size(); i++) {
			result.setQuick(i, A.getQuick(i) - B.getQuick(i));
		}
		return result;
	}

	private DoubleMatrix1D mult(final DoubleMatrix1D A, final DoubleMatrix1D B) {
		DoubleMatrix1D result = new DenseDoubleMatrix1D((int) A.size());
		for (int i = 0; i < A.size(); i++) {
			result.setQuick(i, A.getQuick(i) * B.getQuick(i));
		}
		return result;
	}

	/**
	 * Element-wise product built column by column from the 1D version; B needs at least A's shape.
	 */
	private DoubleMatrix2D mult(final DoubleMatrix2D A, final DoubleMatrix2D B) {
		DoubleMatrix2D result = new DenseDoubleMatrix2D(A.rows(), A.columns());
		for (int i = 0; i < A.columns(); i++) {
			DoubleMatrix1D a = A.viewColumn(i);
			DoubleMatrix1D b = B.viewColumn(i);
			result.viewColumn(i).assign(mult(a, b));
		}
		return result;
	}

	private DoubleMatrix1D divide(final DoubleMatrix1D A,
			final DoubleMatrix1D B) {
		DoubleMatrix1D result = new DenseDoubleMatrix1D((int) A.size());
		for (int i = 0; i < A.size(); i++) {
			result.setQuick(i, A.getQuick(i) / B.getQuick(i));
		}
		return result;
	}

	/**
	 * Element-wise quotient, column by column; zero entries in B give infinite or NaN results.
	 */
	private DoubleMatrix2D divide(final DoubleMatrix2D A, final DoubleMatrix2D B) {
		DoubleMatrix2D result = new DenseDoubleMatrix2D(A.rows(), A.columns());
		for (int i = 0; i < A.columns(); i++) {
			DoubleMatrix1D a = A.viewColumn(i);
			DoubleMatrix1D b = B.viewColumn(i);
			result.viewColumn(i).assign(divide(a, b));
		}
		return result;
	}

	private DoubleMatrix1D square_root(final DoubleMatrix1D A) {
		DoubleMatrix1D result = new DenseDoubleMatrix1D((int) A.size());
		for (int i = 0; i < A.size(); i++) {
			result.setQuick(i, Math.sqrt(A.getQuick(i)));
		}
		return result;
	}

	/**
	 * Element-wise square root per column; negative entries become NaN.
	 */
	private DoubleMatrix2D sqrt(final DoubleMatrix2D A) {
		DoubleMatrix2D result = new DenseDoubleMatrix2D(A.rows(), A.columns());
		for (int i = 0; i < A.columns(); i++) {
			DoubleMatrix1D a = A.viewColumn(i);
			result.viewColumn(i).assign(square_root(a));
		}
		return result;
	}

	private DoubleMatrix1D square(final DoubleMatrix1D A) {
		DoubleMatrix1D result = new DenseDoubleMatrix1D((int) A.size());
		for (int i = 0; i < A.size(); i++) {
			result.setQuick(i, A.getQuick(i) * A.getQuick(i));
		}
		return result;
	}
}
