/*
 * Picks eigenvalue positions by comparing every value with one limit: the threshold itself, or the
 * threshold times the largest value. Positions come back ascending and in their original order.
 */
package org.bradenix.EVfilters;

import java.util.Arrays;

/**
 * Keeps the eigenvalues λ ≥ threshold (absolute) or λ ≥ threshold·λmax (relative).
 */
public class HardEVFilter implements EVFilter {

    private final double threshold;
    private final boolean relative;

    public HardEVFilter(final double threshold, final boolean relative) {
        this.threshold = threshold;
        this.relative = relative;
    }

    @Override
    public int[] filter(final double[] eigenvalues) {
        double limit = threshold;
        if (relative) {
            double max = Double.NEGATIVE_INFINITY;
            for (final double l : eigenvalues) {
                max = Math.max(max, l);
            }
            // For an empty array no value is compared, so the result is empty whatever limit comes
            // out here.
            limit = threshold * max;
        }
        final int[] kept = new int[eigenvalues.length];
        int k = 0;
        for (int i = 0; i < eigenvalues.length; i++) {
            // Equality counts as kept. With an absolute 0.5 and eigenvalues 4, 1, 0, positions 0
            // and 1 are kept.
            if (eigenvalues[i] >= limit) {
                kept[k++] = i;
            }
        }
        return Arrays.copyOf(kept, k);
    }
}
