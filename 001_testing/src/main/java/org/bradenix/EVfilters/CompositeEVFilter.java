package org.bradenix.EVfilters;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies its filters in the order they were added, each to the eigenvalues the previous one kept.
 * Without filters it keeps all eigenvalues.
 */
public class CompositeEVFilter implements EVFilter {

    private final List<EVFilter> filters = new ArrayList<EVFilter>();

    public void add(final EVFilter filter) {
        filters.add(filter);
    }

    @Override
    public int[] filter(final double[] eigenvalues) {
        int[] kept = new int[eigenvalues.length];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = i;
        }
        for (final EVFilter f : filters) {
            final double[] survivors = new double[kept.length];
            for (int i = 0; i < kept.length; i++) {
                survivors[i] = eigenvalues[kept[i]];
            }
            final int[] sub = f.filter(survivors);
            final int[] next = new int[sub.length];
            for (int i = 0; i < sub.length; i++) {
                next[i] = kept[sub[i]];
            }
            kept = next;
        }
        return kept;
    }
}
