/*
 * Checks that deflation ICA recovers two known sources from a linear mix. Sources may come back in
 * any order, sign and scale, so each output column is compared with each source through the
 * correlation coefficient.
 */
package org.bradenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bradenix.contrastFunctions.GaussCFunction;
import org.junit.Test;

import cern.colt.matrix.DoubleFactory2D;

public class BradeNixTest {

    /**
     * The tight epsilon and 200-iteration cap make a missed convergence show up as a warning. The
     * start array becomes the d x numICs initial mixing matrix.
     */
    private static BradeNixConfig config(final int numICs, final double[][] start) {
        final BradeNixConfig cfg = new BradeNixConfig();
        cfg.setApproach(BradeNixConfig.Approach.DEFLATION);
        cfg.setNumICs(numICs);
        cfg.setMaxIterations(200);
        cfg.setEpsilon(1e-8);
        cfg.setCf(new GaussCFunction(1));
        cfg.setInitialMixingMatrix(DoubleFactory2D.dense.make(start));
        return cfg;
    }

    /**
     * Means first, then the centred cross and squared sums. Callers take the absolute value
     * because ICA fixes no sign.
     */
    private static double corr(final double[] a, final double[] b) {
        double ma = 0, mb = 0, ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i] / a.length;
            mb += b[i] / b.length;
        }
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        return ab / Math.sqrt(aa * bb);
    }

    @Test
    public void separatesSineAndSquareWave() throws Exception {
        final int n = 200;
        final double[][] sources = new double[2][n];
        final double[][] mixed = new double[n][2];
        for (int i = 0; i < n; i++) {
            sources[0][i] = Math.sin(i * 0.15);
            // i / 17 changes parity every 17 samples: i = 0..16 give 1, 17..33 give −1, so the
            // period is 34.
            sources[1][i] = (i / 17) % 2 == 0 ? 1 : -1;
            mixed[i][0] = sources[0][i] + 0.6 * sources[1][i];
            mixed[i][1] = 0.4 * sources[0][i] + sources[1][i];
        }
        final double[][] s = BradeNix.bradeNix(mixed,
                config(2, new double[][] { { 1, 0 }, { 0, 0 } })); // zero second start: replaced
        assertEquals(n, s.length);
        assertEquals(2, s[0].length);
        final double[][] found = new double[2][n];
        for (int i = 0; i < n; i++) {
            found[0][i] = s[i][0];
            found[1][i] = s[i][1];
        }
        // Both pairings are tried because deflation may find the square wave or the sine first.
        final boolean straight = Math.abs(corr(found[0], sources[0])) > 0.95
                && Math.abs(corr(found[1], sources[1])) > 0.95;
        final boolean swapped = Math.abs(corr(found[0], sources[1])) > 0.95
                && Math.abs(corr(found[1], sources[0])) > 0.95;
        assertTrue(straight || swapped);
    }
}
