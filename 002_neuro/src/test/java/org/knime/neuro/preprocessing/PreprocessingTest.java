/*
 * Runs each preprocessing node on small generated TIFF movies and checks output pixels, dimensions
 * and row keys against hand-worked values, plus the error text of settings a node rejects. Each
 * test writes its inputs with tif, gives run a one- or two-node flow as text, and reads results
 * through px, img and row. rowsOfNoRows feeds a node an empty table from the Image Extractor, and
 * several tests expect no rows back.
 */
package org.knime.neuro.preprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.FlowRunner;
import org.knime.neuro.FlowTest;

/** The worked examples and the checked user mistakes of the preprocessing nodes. */
public class PreprocessingTest extends FlowTest {

    private static final String P = "org.knime.neuro.preprocessing.";

    @Test
    public void zscore() throws Exception {
        // Frame t holds t + 1, so every pixel's series is 1..20 with mean 10.5; the identical
        // second file only matters in GLOBAL mode.
        tif("z.tif", 8, 8, 20, (x, y, t) -> t + 1);
        tif("z2.tif", 8, 8, 20, (x, y, t) -> t + 1);
        // the column setting reaches the model, so the named column is used without auto-selection
        final FlowRunner run = run("z " + P + "zscore.ZScoreNodeFactory in=z.tif column=Image\n");
        assertNull(run.getWarning("z"));
        final BufferedDataTable local = run.getOutput("z", 0);
        final BufferedDataTable global =
            run("z " + P + "zscore.ZScoreNodeFactory in=z.tif+z2.tif GLOBAL=true\n").getOutput("z", 0);
        assertArrayEquals(new long[]{8, 8, 20}, img(local, 0, 0).dimensionsAsLongArray());
        for (int t = 0; t < 20; t++) {
            // The expected values use the sample standard deviation: squared deviations of 1..20
            // from 10.5 sum to 665, and 665 / 19 = 35; GLOBAL pools both movies, 40 values summing
            // to 1330, divided by 39.
            assertEquals((t + 1 - 10.5) / Math.sqrt(35), px(local, 0, 3, 5, t), 1e-5);
            assertEquals((t + 1 - 10.5) / Math.sqrt(1330.0 / 39), px(global, 1, 7, 0, t), 1e-5);
        }
        // Row keys follow the input file names, so output row 1 belongs to z2.tif.
        assertEquals("z2.tif", row(global, 1).getKey().toString());
        assertEquals(0, rowsOfNoRows("z.tif", "zscore.ZScoreNodeFactory"));
    }

    @Test
    public void temporalFilterHighPassOfAStepKeepsTheRowsApart() throws Exception {
        // A step from 0 to 10 at frame 25 in every pixel of both movies, so both output rows must
        // match and stay separate rows.
        tif("a.tif", 4, 4, 50, (x, y, t) -> t < 25 ? 0 : 10);
        tif("b.tif", 4, 4, 50, (x, y, t) -> t < 25 ? 0 : 10);
        final BufferedDataTable out =
            run("f " + P + "temporalfilter.TemporalFilterNodeFactory in=a.tif+b.tif\n").getOutput("f", 0);
        assertEquals(2, out.getRowCount());
        assertEquals("b.tif", row(out, 1).getKey().toString());
        for (int r = 0; r < 2; r++) {
            assertArrayEquals(new long[]{4, 4, 50}, img(out, r, 0).dimensionsAsLongArray());
            // Zero before the step, about 7.61 at it, then falling to about 0.01 by the last
            // frame, at every pixel checked.
            assertEquals(0, px(out, r, 1, 2, 24), 1e-6);
            assertEquals(7.61, px(out, r, 1, 2, 25), 0.005);
            assertEquals(5.79, px(out, r, 3, 0, 26), 0.005);
            assertEquals(0.50, px(out, r, 0, 3, 35), 0.005);
            assertEquals(0.01, px(out, r, 2, 2, 49), 0.005);
        }
        assertEquals(0, rowsOfNoRows("a.tif", "temporalfilter.TemporalFilterNodeFactory"));
    }

    @Test
    public void foldChange() throws Exception {
        final float[] x0 = {1, 1, 2, 4};
        // Pixel x = 0 follows x0 over four frames; pixel x = 1 stays 2.
        tif("f.tif", 2, 1, 4, (x, y, t) -> x == 0 ? x0[t] : 2);
        final String node = "f " + P + "foldchange.FoldChangeNodeFactory in=f.tif refData=2 ";
        final BufferedDataTable rel = run(node + "NORMALISATION=\"(F - F_0) / F_0\"\n").getOutput("f", 0);
        final BufferedDataTable log = run(node + "NORMALISATION=\"log fold change\"\n").getOutput("f", 0);
        final double[] expected = {0, 0, 1, 3};
        for (int t = 0; t < 4; t++) {
            // The first two frames of pixel x = 0 are both 1, so with refData=2 the expected F_0
            // is 1 and (F - F_0) / F_0 gives 0, 0, 1, 3; the constant pixel gives 0, and log mode
            // gives log(F / 1).
            assertEquals(expected[t], px(rel, 0, 0, 0, t), 1e-6);
            assertEquals(0, px(rel, 0, 1, 0, t), 1e-6);
            assertEquals(Math.log(x0[t]), px(log, 0, 0, 0, t), 1e-6);
        }
        assertTrue(failure(node + "foldDimension=X\n").contains("Don't use x or y, because they are defined as image plane"));
        assertEquals(0, rowsOfNoRows("f.tif", "foldchange.FoldChangeNodeFactory"));
    }

    /** The row count the node gives for an empty image table: the Image Extractor before it with no row chosen. */
    private int rowsOfNoRows(final String image, final String node) throws Exception {
        // OK is pressed with nothing chosen, so the extractor passes on a table without rows.
        whenShown("Choose Images / Rows ...", w -> { }, "OK");
        return run("e org.knime.neuro.movie.imageextractor.ImageExtractorNodeFactory in=" + image + "\nn " + P + node
            + " in=e.0\n").getOutput("n", 0).getRowCount();
    }

    @Test
    public void histogramNormalisationEqualises() throws Exception {
        // Pixels equal y: two 0s and two 1s. The expected 2 and 4 are the cumulative counts of
        // pixels at or below each value.
        tif("h.tif", 2, 2, 1, (x, y, t) -> y);
        final BufferedDataTable out =
            run("h " + P + "histogramnormalisation.HistogramNormalisationNodeFactory in=h.tif\n").getOutput("h", 0);
        assertEquals(2, px(out, 0, 1, 0, 0), 0);
        assertEquals(4, px(out, 0, 0, 1, 0), 0);
    }

    @Test
    public void imageArithmeticSubtracts() throws Exception {
        // b.tif has one frame of 1s and is subtracted from both frames of a.tif, leaving x + 2y +
        // 4t, e.g. 3 + 4t at (1, 1).
        tif("a.tif", 2, 2, 2, (x, y, t) -> 1 + x + 2 * y + 4 * t);
        tif("b.tif", 2, 2, 1, (x, y, t) -> 1);
        tif("c.tif", 3, 2, 1, (x, y, t) -> 1);
        final String node = "a " + P + "imagearithmetic.ImageArithmeticNodeFactory in=a.tif,";
        final BufferedDataTable out = run(node + "b.tif\n").getOutput("a", 0);
        assertEquals("a.tif - b.tif", row(out, 0).getKey().toString());
        for (int t = 0; t < 2; t++) {
            assertEquals(4 * t + 3, px(out, 0, 1, 1, t), 0);
            assertEquals(4 * t, px(out, 0, 0, 0, t), 0);
        }
        // c.tif is 3 pixels wide against 2, so the pair is refused.
        assertTrue(failure(node + "c.tif\n").contains("movie dimensions(x/y) don't match"));
    }

    @Test
    public void spatialFilters() throws Exception {
        tif("s.tif", 5, 5, 2, (x, y, t) -> x == 2 && y == 2 ? 19 : 10);
        tif("c.tif", 5, 5, 2, (x, y, t) -> 10);
        final String node = "s " + P + "spatialfilter.SpatialFilterNodeFactory in=s.tif FilterAlg=";
        final BufferedDataTable avg = run(node + "Average\n").getOutput("s", 0);
        final BufferedDataTable max = run(node + "Max\n").getOutput("s", 0);
        final BufferedDataTable min = run(node + "Min\n").getOutput("s", 0);
        final BufferedDataTable med = run(node + "Median\n").getOutput("s", 0);
        // the Gaussian keeps a constant image constant
        final BufferedDataTable gauss =
            run("s " + P + "spatialfilter.SpatialFilterNodeFactory in=c.tif FilterAlg=Gaussian\n").getOutput("s", 0);
        for (int z = 0; z < 2; z++) {
            for (int y = 0; y < 5; y++) {
                for (int x = 0; x < 5; x++) {
                    final boolean inside = x >= 1 && x <= 3 && y >= 1 && y <= 3;
                    final double raw = x == 2 && y == 2 ? 19 : 10;
                    // Each pixel of the inner 3 x 3 block has the centre in its 3 x 3 window:
                    // average (8 * 10 + 19) / 9 = 11, max 19, min and median 10; the one-pixel
                    // border keeps its raw value.
                    assertEquals(inside ? 11 : raw, px(avg, 0, x, y, z), 1e-5);
                    assertEquals(inside ? 19 : raw, px(max, 0, x, y, z), 0);
                    assertEquals(inside ? 10 : raw, px(min, 0, x, y, z), 0);
                    assertEquals(inside ? 10 : raw, px(med, 0, x, y, z), 0);
                    assertEquals(10, px(gauss, 0, x, y, z), 1e-5);
                }
            }
        }
        // Choosing Time as the filter dimension fails the node.
        assertTrue(failure(node + "Average spaFilterDimension=Time\n").contains("RuntimeException"));
        assertEquals(0, rowsOfNoRows("s.tif", "spatialfilter.SpatialFilterNodeFactory"));
    }

    @Test
    public void stabiliserRemovesTheShiftOfTheSecondRow() throws Exception {
        // the first pixel 0 must not wipe the first row's average
        tif("r1.tif", 32, 32, 10, (x, y, t) -> x + y + t == 0 ? 0 : square(x, y, 10));
        // The same square 3 rows lower: aligning it trims the height from 32 to 29, after which
        // both rows show the square at y 10..15 in frame 4.
        tif("r2.tif", 32, 32, 10, (x, y, t) -> square(x, y, 13));
        final BufferedDataTable out =
            run("s " + P + "stabiliser.StabiliserNodeFactory in=r1.tif+r2.tif\n").getOutput("s", 0);
        assertEquals(2, out.getRowCount());
        for (int r = 0; r < 2; r++) {
            assertArrayEquals(new long[]{32, 29, 10}, img(out, r, 0).dimensionsAsLongArray());
            for (int y = 0; y < 29; y++) {
                assertEquals("row " + r + " y " + y, y >= 10 && y <= 15, px(out, r, 12, y, 4) > 500);
            }
        }
        // a first row of one frame, then a row whose first frame is dark
        tif("one.tif", 32, 32, 1, (x, y, t) -> square(x, y, 10));
        // The dark first frame must not set this row's shift: frame 4 still has to line up with
        // the one-frame first row.
        tif("dark.tif", 32, 32, 10, (x, y, t) -> t == 0 ? 0 : square(x, y, 13));
        final BufferedDataTable more =
            run("s " + P + "stabiliser.StabiliserNodeFactory in=one.tif+dark.tif\n").getOutput("s", 0);
        for (int y = 0; y < 29; y++) {
            assertEquals("one y " + y, y >= 10 && y <= 15, px(more, 0, 12, y, 0) > 500);
            assertEquals("dark y " + y, y >= 10 && y <= 15, px(more, 1, 12, y, 4) > 500);
        }
    }

    private static float square(final int x, final int y, final int top) {
        // A 6 x 6 square of 1000 on a background of 100, columns 10..15, starting at row top.
        return x >= 10 && x <= 15 && y >= top && y < top + 6 ? 1000 : 100;
    }
}
