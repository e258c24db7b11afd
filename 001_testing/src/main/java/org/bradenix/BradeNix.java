package org.bradenix;

import org.bradenix.contrastFunctions.ContrastFunction;
import org.knime.core.node.CanceledExecutionException;

import cern.colt.matrix.DoubleMatrix2D;

/**
 * Fixed-point independent component analysis, one component at a time (deflation).
 */
public final class BradeNix {

    /** Eigenvalues at or below this share of the largest count as zero when whitening. */
    private static final double RANK_TOLERANCE = 1e-10;

    private BradeNix() {
    }

    /**
     * Centres the columns, whitens the data through PCA and finds each component w by the
     * iteration w ← E[z g(wᵀz)] − E[g'(wᵀz)] w, orthogonalised against the earlier components and
     * normalised, until 1 − |w_new·w_old| < epsilon or maxIterations.
     *
     * @param data
     *            n x d, rows are samples, columns are the mixed signals
     * @return n x numICs, the unmixed signals (numICs capped at the data's rank)
     * @throws CanceledExecutionException
     *             declared for callers inside a node; not thrown here
     */
    public static double[][] bradeNix(final double[][] data, final BradeNixConfig cfg)
            throws CanceledExecutionException {
        final int n = data.length;
        final double[][] x = PCA.centre(data);
        final int d = x[0].length;
        final double[] lambda = new double[d];
        final double[][] e = PCA.eigen(x, lambda);
        int rank = 0;
        while (rank < d && lambda[rank] > RANK_TOLERANCE * lambda[0]) {
            rank++;
        }
        int m = cfg.getNumICs() > 0 ? cfg.getNumICs() : rank;
        if (m > rank) {
            System.err.println("WARNING: the data have rank " + rank + ", number of ICs reduced from "
                    + m + " to " + rank);
            m = rank;
        }

        // whitening matrix D^(-1/2) E^T (rank x d) and whitened data z (n x rank)
        final double[][] white = new double[rank][d];
        for (int j = 0; j < rank; j++) {
            for (int c = 0; c < d; c++) {
                white[j][c] = e[c][j] / Math.sqrt(lambda[j]);
            }
        }
        final double[][] z = new double[n][rank];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < rank; j++) {
                z[i][j] = dot(white[j], x[i]);
            }
        }

        final DoubleMatrix2D start = cfg.getInitialMixingMatrix();
        if (start != null && start.rows() != d) {
            throw new IllegalArgumentException("initial mixing matrix has " + start.rows()
                    + " rows, the data " + d + " columns");
        }
        final ContrastFunction cf = cfg.getCf();
        final double[][] w = new double[m][];
        final double[][] s = new double[n][m];
        for (int p = 0; p < m; p++) {
            // start: column p of the initial mixing matrix, taken into the whitened space
            double[] v = new double[rank];
            if (start != null && p < start.columns()) {
                for (int j = 0; j < rank; j++) {
                    for (int c = 0; c < d; c++) {
                        v[j] += white[j][c] * start.getQuick(c, p);
                    }
                }
            }
            final double before = norm(v);
            orthogonalise(v, w, p);
            if (!(norm(v) > 1e-8 * before)) {
                v = unitStart(w, p, rank);
            }
            scale(v, 1 / norm(v));

            boolean converged = false;
            for (int it = 0; it < cfg.getMaxIterations() && !converged; it++) {
                final double[] next = new double[rank];
                double sumDg = 0;
                for (int i = 0; i < n; i++) {
                    final double y = dot(v, z[i]);
                    final double g = cf.g(y);
                    for (int j = 0; j < rank; j++) {
                        next[j] += z[i][j] * g;
                    }
                    sumDg += cf.dg(y);
                }
                for (int j = 0; j < rank; j++) {
                    next[j] = (next[j] - sumDg * v[j]) / n;
                }
                orthogonalise(next, w, p);
                final double len = norm(next);
                if (!(len > 0)) {
                    break;
                }
                scale(next, 1 / len);
                converged = 1 - Math.abs(dot(next, v)) < cfg.getEpsilon();
                v = next;
            }
            if (!converged) {
                System.err.println("WARNING: IC " + (p + 1) + " did not converge in "
                        + cfg.getMaxIterations() + " iterations");
            }
            w[p] = v;
            for (int i = 0; i < n; i++) {
                s[i][p] = dot(v, z[i]);
            }
        }
        return s;
    }

    /** Of the unit vectors, the one with the largest part outside the span of w[0..p-1], orthogonalised. */
    private static double[] unitStart(final double[][] w, final int p, final int dim) {
        double[] best = null;
        for (int j = 0; j < dim; j++) {
            final double[] u = new double[dim];
            u[j] = 1;
            orthogonalise(u, w, p);
            if (best == null || norm(u) > norm(best)) {
                best = u;
            }
        }
        return best;
    }

    /** Removes from v its projections on the unit vectors w[0..p-1]. */
    private static void orthogonalise(final double[] v, final double[][] w, final int p) {
        for (int q = 0; q < p; q++) {
            final double c = dot(v, w[q]);
            for (int j = 0; j < v.length; j++) {
                v[j] -= c * w[q][j];
            }
        }
    }

    private static double dot(final double[] a, final double[] b) {
        double s = 0;
        for (int j = 0; j < a.length; j++) {
            s += a[j] * b[j];
        }
        return s;
    }

    private static double norm(final double[] v) {
        return Math.sqrt(dot(v, v));
    }

    private static void scale(final double[] v, final double f) {
        for (int j = 0; j < v.length; j++) {
            v[j] *= f;
        }
    }
}
