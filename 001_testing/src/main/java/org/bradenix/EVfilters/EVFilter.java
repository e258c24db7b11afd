package org.bradenix.EVfilters;

/**
 * Chooses which eigenvalues (and so which principal components) to keep.
 */
public interface EVFilter {

    /**
     * @param eigenvalues
     *            eigenvalues in descending order
     * @return the positions of the kept eigenvalues, ascending
     */
    int[] filter(double[] eigenvalues);
}
