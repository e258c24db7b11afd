package org.bradenix;

import org.bradenix.EVfilters.EVFilter;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.EigenvalueDecomposition;

/**
 * Principal component analysis. Rows are samples, columns are variables.
 */
public final class PCA {

    private PCA() {
    }

    /**
     * @param data
     *            n x d, rows are samples
     * @param filter
     *            chooses the eigenvalues to keep
     * @return n x k: the centred data projected on the kept eigenvectors, largest eigenvalue first
     */
    public static double[][] pca(final double[][] data, final EVFilter filter) {
        final double[][] x = centre(data);
        final double[] lambda = new double[x[0].length];
        final double[][] e = eigen(x, lambda);
        final int[] kept = filter.filter(lambda.clone());
        final double[][] scores = new double[x.length][kept.length];
        for (int i = 0; i < x.length; i++) {
            for (int k = 0; k < kept.length; k++) {
                double s = 0;
                for (int c = 0; c < lambda.length; c++) {
                    s += x[i][c] * e[c][kept[k]];
                }
                scores[i][k] = s;
            }
        }
        return scores;
    }

    /** @return a copy of data with every column's mean subtracted */
    static double[][] centre(final double[][] data) {
        final int n = data.length;
        final int d = data[0].length;
        final double[][] x = new double[n][d];
        for (int c = 0; c < d; c++) {
            double mean = 0;
            for (int i = 0; i < n; i++) {
                mean += data[i][c];
            }
            mean /= n;
            for (int i = 0; i < n; i++) {
                x[i][c] = data[i][c] - mean;
            }
        }
        return x;
    }

    /**
     * Eigen-decomposition of the covariance (1/n) of the centred data x.
     *
     * @param lambda
     *            receives the eigenvalues in descending order
     * @return d x d, column j the eigenvector of lambda[j], its largest |entry| positive
     */
    static double[][] eigen(final double[][] x, final double[] lambda) {
        final int n = x.length;
        final int d = lambda.length;
        final DoubleMatrix2D cov = new DenseDoubleMatrix2D(d, d);
        for (int a = 0; a < d; a++) {
            for (int b = a; b < d; b++) {
                double s = 0;
                for (int i = 0; i < n; i++) {
                    s += x[i][a] * x[i][b];
                }
                cov.setQuick(a, b, s / n);
                cov.setQuick(b, a, s / n);
            }
        }
        final EigenvalueDecomposition evd = new EigenvalueDecomposition(cov);
        final double[] ascending = evd.getRealEigenvalues().toArray();
        final DoubleMatrix2D v = evd.getV();
        final double[][] e = new double[d][d];
        for (int j = 0; j < d; j++) {
            final int src = d - 1 - j;
            lambda[j] = ascending[src];
            int big = 0;
            for (int c = 1; c < d; c++) {
                if (Math.abs(v.getQuick(c, src)) > Math.abs(v.getQuick(big, src))) {
                    big = c;
                }
            }
            final double sign = v.getQuick(big, src) < 0 ? -1 : 1;
            for (int c = 0; c < d; c++) {
                e[c][j] = sign * v.getQuick(c, src);
            }
        }
        return e;
    }
}
