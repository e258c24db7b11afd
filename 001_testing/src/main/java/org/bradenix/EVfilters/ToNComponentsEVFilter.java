package org.bradenix.EVfilters;

/**
 * Keeps the n largest eigenvalues (all of them if there are fewer).
 */
public class ToNComponentsEVFilter implements EVFilter {

    private final int n;

    public ToNComponentsEVFilter(final int n) {
        this.n = n;
    }

    @Override
    public int[] filter(final double[] eigenvalues) {
        final int k = Math.max(0, Math.min(n, eigenvalues.length));
        final int[] kept = new int[k];
        for (int i = 0; i < k; i++) {
            kept[i] = i;
        }
        return kept;
    }
}
