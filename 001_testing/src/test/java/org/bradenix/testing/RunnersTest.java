/*
 * Runs the PCA and ICA runners, captures everything they print, and parses the printed matrices
 * back. For PCA it checks that the scores are uncorrelated, ordered by variance, keep the total
 * variance, and are cut at the filter threshold. For ICA it checks the rank warning and that a
 * ramp is recovered.
 */
package org.bradenix.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Starts each runner and reads back the matrices it prints. */
public class RunnersTest {

    private interface Main {
        void main(String[] args) throws Exception;
    }

    /** What the runner prints to standard output and error. */
    private static String output(final Main runner) throws Exception {
        // Both streams go into one buffer, so stderr warnings and stdout matrices can be read from
        // the same text. The finally block restores the originals even if the runner throws.
        final PrintStream out = System.out, err = System.err;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final PrintStream both = new PrintStream(buf, true);
        System.setOut(both);
        System.setErr(both);
        try {
            runner.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    /** The printed "R x C matrix" blocks, in order. */
    private static List<double[][]> matrices(final String text) {
        final List<double[][]> found = new ArrayList<double[][]>();
        final String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // matches() needs the whole line to be a header such as "20 x 10 matrix". Each of the
            // next R lines must split on runs of spaces into exactly C numbers.
            final Matcher m = Pattern.compile("(\\d+) x (\\d+) matrix").matcher(lines[i]);
            if (m.matches()) {
                final double[][] a = new double[Integer.parseInt(m.group(1))][];
                for (int r = 0; r < a.length; r++) {
                    a[r] = Arrays.stream(lines[i + 1 + r].trim().split(" +")).mapToDouble(Double::parseDouble).toArray();
                    assertEquals(Integer.parseInt(m.group(2)), a[r].length);
                }
                found.add(a);
            }
        }
        return found;
    }

    /** The covariance (divided by n) of columns i and j. */
    private static double cov(final double[][] a, final int i, final int j) {
        double si = 0, sj = 0, sij = 0;
        for (final double[] row : a) {
            si += row[i];
            sj += row[j];
            sij += row[i] * row[j];
        }
        // E[xy] − E[x]E[y], dividing by n like the covariance PCA decomposes.
        return sij / a.length - si * sj / a.length / a.length;
    }

    @Test
    public void pcaRunnerProjectsOnUncorrelatedComponentsAndKeepsTheLargest() throws Exception {
        final List<double[][]> m = matrices(output(PCARunner::main));
        assertEquals(3, m.size());
        final double[][] in = m.get(0), scores = m.get(1), kept = m.get(2);
        assertEquals(20, in.length);
        assertEquals(20, scores.length);
        assertEquals(10, scores[0].length);
        double total = 0, explained = 0;
        for (int i = 0; i < 10; i++) {
            total += cov(in, i, i);
            explained += cov(scores, i, i);
            for (int j = 0; j < i; j++) {
                assertEquals(0, cov(scores, i, j), 1e-4);
            }
            // Variances must not rise from one column to the next; 1e-4 allows for rounding in the
            // printed numbers.
            assertTrue(i == 0 || cov(scores, i, i) <= cov(scores, i - 1, i - 1) + 1e-4);
        }
        // Projecting onto a full orthonormal basis keeps the total variance, so the score
        // variances must add up to the input's.
        assertEquals(total, explained, 1e-4);
        // the hard filter keeps the components whose variance is at least 30% of the largest
        final int k = kept[0].length;
        assertTrue(cov(scores, k - 1, k - 1) >= 0.3 * cov(scores, 0, 0));
        // Either all ten columns were kept, or the first dropped one is below the cut; with
        // descending variances, every later one is then below it too.
        assertTrue(k == 10 || cov(scores, k, k) < 0.3 * cov(scores, 0, 0));
        for (int r = 0; r < 20; r++) {
            assertTrue(Arrays.equals(Arrays.copyOf(scores[r], k), kept[r]));
        }
    }

    @Test
    public void bradeNixRunnerReducesTheRank1SourceToOneComponent() throws Exception {
        final String text = output(BradeNixRunner::main);
        // Two ICs are requested for rank-one data, so bradeNix prints this reduction warning on
        // stderr.
        assertTrue(text, text.contains("WARNING: the data have rank 1, number of ICs reduced from 2 to 1"));
        final List<double[][]> m = matrices(text);
        assertEquals(3, m.size());
        final double[][] s = m.get(2);
        assertEquals(7, s.length);
        for (int i = 0; i < 7; i++) {
            // The one component is known only up to sign, so row 6 fixes it. Whitening gives mean
            // 0 and variance 1, hence −1.5, −1, …, 1.5.
            assertEquals((i - 3) / 2.0, Math.signum(s[6][0]) * s[i][0], 1e-9);
        }
    }
}
