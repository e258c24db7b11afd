package org.knime.neuro.dimreduction.ccipca;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.algo.DoubleBlas;
import cern.colt.matrix.tdouble.algo.SmpDoubleBlas;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Keeps k component vectors as the columns of a number_of_columns by k matrix and updates them one
 * input at a time. After a warm-up, only randomly sampled rows are touched.
 */
public class SamplingIPCA {

	private DoubleMatrix2D CCIPCA_vectors;
	private int k;
	private int number_of_columns;
	private DoubleMatrix1D norms;
	private DoubleMatrix1D probabilities;
	private int[] sample;
	private Random rand;
	private DenseDoubleAlgebra algebra = new DenseDoubleAlgebra();
	private static DoubleBlas blas;

	SamplingIPCA(final int dimensions, final int num_columns) {

		blas = new SmpDoubleBlas();

		k = dimensions;
		number_of_columns = num_columns;

		CCIPCA_vectors = new DenseDoubleMatrix2D(number_of_columns, k);
		// Only the diagonal gets 0.01, so each of the first min(number_of_columns, k) columns
		// starts with a nonzero length.
		for (int i = 0; i < number_of_columns; i++) {
			for (int j = 0; j < k; j++) {
				if (i == j) {
					CCIPCA_vectors.set(i, j, 0.01);
				}
			}
		}

		norms = new DenseDoubleMatrix1D(number_of_columns);
		probabilities = new DenseDoubleMatrix1D(number_of_columns);

		// Seeded from the clock, so samples differ between runs.
		rand = new Random(System.currentTimeMillis());
	}

	/*
	 * Candid covariance-free incremental principal component analysis
	 * update step
	 */
	public void updateV(final DoubleMatrix1D current_input, int input_nr,
			final int sample_size) {

		sample = sample_expected(sample_size);

		// this updating rule is used in the beginning. Cannot be
		// used during the whole process since this is just one iteration
		// within CCIPCA. SO will not converge to full rank
		if (input_nr < 3 * k) {
			DoubleMatrix1D residue = current_input.copy();
			// Component 0 starts as input 1 itself (w1 = 0). A later component i is first updated
			// by input i+1, where w1 > 0 keeps part of its start, so a residue of 0 gives no 0/0.
			for (int i = 0; i < k && i < input_nr; i++) {
				// input_nr must be at least 1. w2 = 1/input_nr makes this a running mean, e.g.
				// input 4 gives w1 0.75 and w2 0.25.
				double w2 = 1.0 / (input_nr);
				double w1 = 1 - w2;
				CCIPCA_vectors.viewColumn(i).assign(
						update_internal(CCIPCA_vectors.viewColumn(i), residue,
								w1, w2));
				// norm returns a copy, which compute_residue then overwrites, so the stored column
				// is left as it is.
				residue.assign(compute_residue(residue,
						norm(CCIPCA_vectors.viewColumn(i))));
			}

		} else {
			// This fresh draw replaces the one from the top of the method, so get_probabilities
			// marks this one.
			sample = sample_expected(sample_size);
			// residue is a view, so deflating it writes back into the caller's current_input at
			// the sampled positions. The warm-up branch works on a copy instead.
			DoubleMatrix1D residue = current_input.viewSelection(sample);
			double w2 = 1.0 / (input_nr);
			double w1 = 1 - w2;
			for (int i = 0; i < k; i++) {
				// The selection is a view, so the assign below writes only the sampled rows of
				// column i back into CCIPCA_vectors.
				DoubleMatrix1D principal_component = CCIPCA_vectors.viewColumn(
						i).viewSelection(sample);
				principal_component.assign(update_internal(
						principal_component, residue, w1, w2));
				residue.assign(compute_residue(residue, norm(principal_component)));
			}
		}
	}

	public DoubleMatrix2D get_current_V() {
		return CCIPCA_vectors;
	}

	/**
	 * Needs updateV to have run so that sample is set. The returned vector is the stored one, and
	 * the NaN marks stay until the next score update overwrites every entry.
	 */
	public DoubleMatrix1D get_probabilities() {

		List<Integer> s = new ArrayList<Integer>();
		for (int i = 0; i < sample.length; i++) {
			s.add(sample[i]);
		}

		// mark the probabilities of the sampled
		// columns with NaN
		for (int i = 0; i < probabilities.size(); i++) {

			if (s.contains(i)) {
				probabilities.setQuick(i, Double.NaN);
			}

		}

		return probabilities;
	}

	public void update_corr_scores(DoubleMatrix1D image, final int r,
			final int c) {

		// width of sub-matrix or radius
		// to compute correlation
		int range = 1;
		double N = 0.0;
		// only start in 1 pixel from the border
		// to avoid check for out of range
		// at border of image
		for (int i = range; i < r - range; i++) {
			// The image is read row-major with c values per row. Skipping a one-pixel border keeps
			// every neighbour index inside the image.
			for (int j = range; j < c - range; j++) {
				double corr = 0.0;
				int count = 0;
				for (int m = -(range); m <= range; m++) {
					for (int n = -(range); n <= range; n++) {

						if (n == 0 && m == 0)
							continue;

						double current_corr = image.getQuick(i * c + j)
								* image.getQuick((m + i) * c + (j + n));
						// Negative and NaN products count as no correlation.
						if (current_corr < 0.0 || Double.isNaN(current_corr))
							current_corr = 0.0;
						count++;
						corr += current_corr;
						corr += current_corr * current_corr;
					}
				}

				corr = Math.sqrt(corr);
				norms.setQuick(i * c + j, norms.getQuick(i * c + j) + corr);
			}
		}

		for (int i = 0; i < probabilities.size(); i++) {
			probabilities.setQuick(i, norms.getQuick(i) * norms.getQuick(i));
			N += norms.getQuick(i) * norms.getQuick(i);
		}
		// N is the total of the squared accumulated scores, so this turns them into shares of it.
		blas.dscal(1 / N, probabilities);
	}

	public void update_norm_scores(DoubleMatrix1D image) {

		double norm_A = 0.0;
		for (int i = 0; i < norms.size(); i++) {
			double value = image.getQuick(i);
			norms.setQuick(i, norms.getQuick(i) + (value * value));

			double norm = norms.getQuick(i);

			// NaN entries get probability 0 and are left out of the total, so the rest sum to 1.
			if (Double.isNaN(norm)) {
				probabilities.setQuick(i, 0.0);
			} else {
				probabilities.setQuick(i, norm);
				norm_A += norm;
			}

		}

		norm_A = Math.sqrt(norm_A);
		blas.dscal(1 / (norm_A * norm_A), probabilities);
	}

	// select samples with expected size
	// randomly based on probabilities
	// probabilities should be normalized before
	// apply this rule
	private int[] sample_expected(final int size) {
		List<Integer> sample = new ArrayList<Integer>();
		for (int i = 0; i < probabilities.size(); i++) {
			// Each index is drawn independently with chance min(1, size * p), e.g. size 10 and p
			// 0.05 gives 0.5. The count is only size on average and can be 0; with all
			// probabilities zero the sample is empty.
			double p = size * probabilities.getQuick(i);
			if (p > 1.0)
				p = 1.0;
			double r = rand.nextDouble();
			if (r < p) {
				sample.add(i);
			}
		}

		int[] s = new int[sample.size()];
		for (int i = 0; i < sample.size(); i++) {
			s[i] = sample.get(i);
		}

		return s;
	}

	// randomly sample with replacement and based
	// on probabilities
	private int[] sample_with_replacement(final int size) {
		int[] sample = new int[size];
		for (int i = 0; i < size; i++) {
			sample[i] = pick_with_probability(probabilities, rand);
		}
		return sample;
	}

	// pick elements randomly based on probabilities
	// and with replacement
	// probabilities should be normalized to sum 1.
	private int pick_with_probability(
			final DoubleMatrix1D probabilities, final Random rand) {
		// Stays -1 when r falls past the cumulative sum, which happens if the probabilities add up
		// to less than 1. Zero entries are never picked.
		int column_nr = -1;

		final double r = rand.nextDouble();
		double sum = 0.0;

		for (int i = 0; i < probabilities.size(); i++) {
			if (r >= sum && r < sum + probabilities.getQuick(i)) {
				column_nr = i;
				break;
			} else {
				sum += probabilities.getQuick(i);
			}
		}

		return column_nr;
	}

	// get a random set of elements sampled from
	// this matrix
	// returns the index of the sampled elements
	private int[] random_sample(final int size) {
		int[] sample = new int[size];
		final int max = number_of_columns - 1;
		final int min = 0;
		for (int i = 0; i < size; i++) {
			sample[i] = min + (int) (Math.random() * ((max - min) + 1));
		}
		return sample;
	}

	/*
	 * Returns w1 * vector + w2 * (vector . residue) / norm2(vector) * residue, or the residue itself
	 * when w1 is 0
	 */
	private DoubleMatrix1D update_internal(final DoubleMatrix1D vector,
			final DoubleMatrix1D residue, final double w1, final double w2) {

		// Works on copies, so vector and residue are left unchanged.
		DoubleMatrix1D vec_copy = vector.copy();
		DoubleMatrix1D res = residue.copy();
		if (w1 == 0)
			return res;

		blas.dscal(w1, vec_copy);
		double r = algebra.mult(vector, residue);
		blas.dscal(r, res);
		blas.dscal(1 / algebra.norm2(vector), res);
		blas.dscal(w2, res);

		return this.add(vec_copy, res);
	}

	/*
	 * This calculates the new residue. Deflation happens here
	 */
	private DoubleMatrix1D compute_residue(final DoubleMatrix1D residue,
			final DoubleMatrix1D normed_vector) {
		DoubleMatrix1D projection = this.project_vector(residue, normed_vector);
		projection = this.subtract(residue, projection);
		return projection;
	}

	/*
	 * Returns a copy of the vector scaled by 1 / norm2
	 */
	private DoubleMatrix1D norm(final DoubleMatrix1D vector) {
		DoubleMatrix1D normed_vec = vector.copy();
		blas.dscal(1 / algebra.norm2(normed_vec), normed_vec);
		return normed_vec;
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

	private DoubleMatrix1D project_vector(final DoubleMatrix1D A,
			final DoubleMatrix1D B) {
		// B is scaled in place and returned, so callers must pass a vector they own.
		double ab = A.zDotProduct(B);
		ab /= algebra.norm2(B);
		// this projects A on B, scaling B in place
		blas.dscal(ab,B);
		return B;
	}

	private double project(final DoubleMatrix1D A, final DoubleMatrix1D B) {
		double ab = A.zDotProduct(B);
		ab /= algebra.norm2(B);
		return ab;
	}

}
