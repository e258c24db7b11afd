package org.bradenix;

import static org.junit.Assert.assertEquals;

import org.bradenix.EVfilters.CompositeEVFilter;
import org.bradenix.EVfilters.HardEVFilter;
import org.junit.Test;

public class PCATest {

    private static final double R2 = Math.sqrt(2);

    /** Columns a+b+1, a−b+5, 7 with a = (2,−2,0,0), b = (0,0,1,−1): covariance eigenvalues 4, 1, 0. */
    private static final double[][] DATA = { { 3, 7, 7 }, { -1, 3, 7 }, { 2, 4, 7 }, { 0, 6, 7 } };

    /** Scores: √2·a on (1,1)/√2, √2·b on (1,−1)/√2, 0 on (0,0,1). */
    private static final double[][] SCORES = { { 2 * R2, 0, 0 }, { -2 * R2, 0, 0 }, { 0, R2, 0 },
            { 0, -R2, 0 } };

    /** Asserts that the result holds the given columns of SCORES, in that order. */
    private static void assertColumns(final double[][] result, final int... columns) {
        assertEquals(DATA.length, result.length);
        for (int i = 0; i < DATA.length; i++) {
            assertEquals(columns.length, result[i].length);
            for (int k = 0; k < columns.length; k++) {
                assertEquals(SCORES[i][columns[k]], result[i][k], 1e-9);
            }
        }
    }

    @Test
    public void projectsLargestFirstAndFiltersKeepWhatTheyShould() {
        assertColumns(PCA.pca(DATA, new HardEVFilter(0.5, false)), 0, 1);
        assertColumns(PCA.pca(DATA, new CompositeEVFilter()), 0, 1, 2);
    }
}
