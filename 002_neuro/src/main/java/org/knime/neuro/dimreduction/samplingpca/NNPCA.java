/*
 * Computes a rank-k factorization U * V of a pixel-by-frame matrix by greedy rank-one deflation.
 * Each of the k components comes from alternating power iterations, is stored as a column of U and
 * a row of V, and is then subtracted from the matrix before the next one starts. The constructor
 * runs the whole computation, so the getters are ready once the object exists. The input matrix is
 * changed in place and holds the residual afterwards.
 */
package org.knime.neuro.dimreduction.samplingpca;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.algo.DoubleBlas;
import cern.colt.matrix.tdouble.algo.SmpDoubleBlas;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;

import org.knime.core.node.ExecutionContext;

public class NNPCA {

	private DoubleMatrix2D matrix;
	private DoubleMatrix2D original_matrix;

	private DoubleMatrix2D U;
	private DoubleMatrix2D V;
	private int k;
	private DenseDoubleAlgebra algebra = new DenseDoubleAlgebra();
	private DoubleBlas blas = new SmpDoubleBlas();
	/**
	 * Added to denominators below so a zero vector gives a zero result instead of a division by
	 * zero.
	 */
	final double epsilon = 5.562684646268003e-309;

	double precision;
	int max_iterations;

	public NNPCA(DoubleMatrix2D m, int dim, ExecutionContext exec, double prec, int maxiter) {

		matrix = m;

		k = dim;
		precision = prec;
		max_iterations = maxiter;

		run_pca(exec);
	}

	private DoubleMatrix2D center(DoubleMatrix2D matrix) {
		for (int i = 0; i < matrix.columns(); i++) {

			double mean = 0.0;
			for (int j = 0; j < matrix.rows(); j++) {
				mean += matrix.getQuick(j, i);
			}
			mean /= matrix.rows();

			for (int j = 0; j < matrix.rows(); j++) {
				matrix.setQuick(j, i, matrix.getQuick(j, i) - mean);
			}
		}

		return matrix;
	}

	private void run_pca(ExecutionContext exec) {

		int m = matrix.rows();
		int n = matrix.columns();

		// U gets one column of m pixel values per component, V one row of n frame weights.
		U = new DenseDoubleMatrix2D(m, k);
		V = new DenseDoubleMatrix2D(k, n);

		for (int i = 0; i < k; i++) {

			// Double.MIN_VALUE is the smallest positive double, so a zero-norm column never wins;
			// if every norm is zero, max_pos stays i. Ties go to the later column because of >=.
			double max = Double.MIN_VALUE;
			int max_pos = i;

			// start with the column of largest norm
			for (int j = 0; j < matrix.columns(); j++) {
				double norm = algebra.norm2(matrix.viewColumn(j));

				if (norm >= max) {
					max = norm;
					max_pos = j;
				}
			}

			DoubleMatrix1D u = matrix.viewColumn(max_pos).copy();;
			DoubleMatrix1D v = null;

			double old_eigenvalue = algebra.mult(u, u);

			// do power iterations
			for (int j = 0; j < max_iterations; j++) {
				// One alternating least-squares step for matrix ≈ u vᵀ: v = Mᵀu / (uᵀu + epsilon),
				// then u = Mv / (vᵀv + epsilon). The squared length of u serves as the convergence
				// measure.
				v = algebra.mult(matrix.viewDice(), u);
				blas.dscal(1.0 / (algebra.mult(u, u) + epsilon), v);
				u = algebra.mult(matrix, v);
				blas.dscal(1.0 / (algebra.mult(v, v) + epsilon), u);

				double eigenvalue = algebra.mult(u, u);
				double difference = Math.abs(old_eigenvalue - eigenvalue);
				// j > 1 forces at least three iterations; otherwise the loop runs max_iterations
				// times, which must be at least 1 so v is set below.
				if (difference < precision && j > 1) {
					System.out.println(i + ", iterations: " + j
							+ ", precision: " + difference);
					break;
				}

				old_eigenvalue = eigenvalue;
			}

			// write to U,V
			U.viewColumn(i).assign(u.copy());
			V.viewRow(i).assign(v.copy());

			matrix = residual(matrix, u, v);

			exec.setProgress(((double) i) / k);
		}

	}

	// returns the residual matrix
	private DoubleMatrix2D residual(DoubleMatrix2D matrix, DoubleMatrix1D u,
			DoubleMatrix1D v) {

		// Subtracts the outer product u vᵀ column by column: column i loses u scaled by v[i].
		for (int i = 0; i < matrix.columns(); i++) {

			DoubleMatrix1D image = u.copy();
			blas.dscal(v.getQuick(i), image);
			matrix.viewColumn(i).assign(subtract(matrix.viewColumn(i), image));
		}

		return matrix;
	}

	public DoubleMatrix2D get_V() {
		return V;
	}

	public DoubleMatrix2D get_U() {
		return U;
	}

	private DoubleMatrix2D make_non_negative(DoubleMatrix2D m) {

		for (int i = 0; i < matrix.rows(); i++) {
			for (int j = 0; j < matrix.columns(); j++) {

				if (m.getQuick(i, j) < 0) {
					m.setQuick(i, j, 0);
				}
			}
		}

		return m;
	}

	private DoubleMatrix1D project_negative_to_zero(DoubleMatrix1D v) {

		DoubleMatrix1D vector = v.copy();

		for (int i = 0; i < vector.size(); i++) {
			if (vector.getQuick(i) < 0)
				vector.setQuick(i, 0);
		}
		return vector;
	}

	// project B onto A
	private DoubleMatrix1D project_vector(DoubleMatrix1D A, DoubleMatrix1D B) {

		DoubleMatrix1D vector = B.copy();
		// B is scaled by (A · B) / (|B| + epsilon); A is left as is.
		double ab = A.zDotProduct(vector);

		ab /= algebra.norm2(vector) + epsilon;

		// multiply by ab
		blas.dscal(ab, vector);

		return vector;
	}

	// adds the absolute value of the minimum (plus epsilon) to every entry
	private DoubleMatrix2D shift_to_positive(DoubleMatrix2D matrix) {

		double min = Double.MAX_VALUE;
		for (int i = 0; i < matrix.rows(); i++) {
			for (int j = 0; j < matrix.columns(); j++) {
				if (matrix.getQuick(i, j) < min)
					min = matrix.getQuick(i, j);
			}
		}

		// min should be the lowest value
		min = Math.abs(min) + epsilon;

		for (int i = 0; i < matrix.rows(); i++) {
			for (int j = 0; j < matrix.columns(); j++) {

				matrix.setQuick(i, j, matrix.getQuick(i, j) + min);
			}
		}

		return matrix;
	}

	private DoubleMatrix1D subtract(DoubleMatrix1D A, DoubleMatrix1D B) {

		// result is A itself, so A is overwritten with A - B; the add methods instead build new
		// matrices.
		DoubleMatrix1D result = A;
		for (int i = 0; i < A.size(); i++) {
			result.setQuick(i, A.getQuick(i) - B.getQuick(i));
		}

		return result;
	}

	private DoubleMatrix2D subtract(DoubleMatrix2D A, DoubleMatrix2D B) {

		DoubleMatrix2D result = A;

		for (int i = 0; i < A.columns(); i++) {
			result.viewColumn(i).assign(
					subtract(A.viewColumn(i), B.viewColumn(i)));
		}

		return result;
	}

	private DoubleMatrix1D add(DoubleMatrix1D A, DoubleMatrix1D B) {

		DoubleMatrix1D result = new DenseDoubleMatrix1D((int) A.size());
		for (int i = 0; i < A.size(); i++) {
			result.setQuick(i, A.getQuick(i) + B.getQuick(i));
		}

		return result;
	}

	private DoubleMatrix2D add(DoubleMatrix2D A, DoubleMatrix2D B) {

		DoubleMatrix2D result = new DenseDoubleMatrix2D(A.rows(), A.columns());

		for (int i = 0; i < A.columns(); i++) {
			result.viewColumn(i).assign(add(A.viewColumn(i), B.viewColumn(i)));
		}

		return result;
	}
}
