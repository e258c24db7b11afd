/*
 * Runs single-node flows on small movies and checks exact results for several nodes. The temporal
 * filter is tested with a moving average and a low pass at two cut-offs. The histogram node is
 * tested in match mode and in its default mode, including on negative values. The imagewise
 * stabiliser is tested with a square that moves 2 rows on a dark background and with a frame that
 * is the inverse of the rest.
 */
package org.knime.neuro.preprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.knime.core.node.BufferedDataTable;
import org.knime.neuro.FlowTest;

/** The rules of the temporal filters, the histogram match and the imagewise stabiliser. */
public class PreprocessingRulesTest extends FlowTest {

    private static final String P = "org.knime.neuro.preprocessing.";

    @Test
    public void movingAverageAndLowPass() throws Exception {
        tif("ramp.tif", 2, 1, 5, (x, y, t) -> t);
        tif("pulse.tif", 2, 1, 6, (x, y, t) -> t == 1 ? 10 : 0);
        final String node = "f " + P + "temporalfilter.TemporalFilterNodeFactory ";
        // The pixel at x = 1 holds t, so the ramp runs 0..4.
        final BufferedDataTable avg = run(node + "in=ramp.tif FILTER=\"moving average\"\n").getOutput("f", 0);
        // Only the last frame, 11/3 instead of 4, differs from the ramp.
        final double[] ramp = {0, 1, 2, 3, 11 / 3.0};
        for (int t = 0; t < 5; t++) {
            assertEquals(ramp[t], px(avg, 0, 1, 0, t), 1e-5);
        }
        final BufferedDataTable low = run(node + "in=pulse.tif FILTER=\"low pass\"\n").getOutput("f", 0);
        // A pulse of 10 at t = 1 comes out as 2.39 and then falls by about 0.76 per frame.
        final double[] pulse = {0, 2.39, 1.82, 1.38, 1.05, 0.80};
        for (int t = 0; t < 6; t++) {
            assertEquals(pulse[t], px(low, 0, 0, 0, t), 0.005);
        }
        // a higher cut-off smooths less
        final BufferedDataTable high = run(node + "in=pulse.tif FILTER=\"low pass\" CUTOFF=0.45\n").getOutput("f", 0);
        // Under CUTOFF=0.45 the same pulse keeps 7.39 of its 10 at t = 1.
        assertEquals(7.39, px(high, 0, 0, 0, 1), 0.005);
    }

    @Test
    public void histogramMatchKeepsAFrameLikeItsReferenceAndNegativeFramesBinRight() throws Exception {
        // all negative, so that they bin wrongly from a positive maximum
        tif("two.tif", 2, 2, 2, (x, y, t) -> y - 100000);
        // Both inputs have four values in the same order, at very different levels.
        tif("neg.tif", 2, 2, 1, (x, y, t) -> -100000 + x + 2 * y);
        tif("pos.tif", 2, 2, 1, (x, y, t) -> 10 + x + 2 * y);
        final String node = "h " + P + "histogramnormalisation.HistogramNormalisationNodeFactory in=";
        final BufferedDataTable match = run(node + "two.tif HIST=match\n").getOutput("h", 0);
        for (int t = 0; t < 2; t++) {
            assertEquals(0, px(match, 0, 1, 0, t), 0);
            // Row y = 0 maps to 0 and y = 1 to 4095 in both frames.
            assertEquals(4095, px(match, 0, 0, 1, t), 0);
        }
        // after a first row of one frame, the second row is matched to its own first frame
        tif("h1.tif", 2, 2, 1, (x, y, t) -> new float[]{0, 100, 2000, 4098}[x + 2 * y]);
        // Frame 0 holds 4098, 3000, 50, 50, and frame 1 holds 1..4.
        tif("hb.tif", 2, 2, 2, (x, y, t) -> t == 0 ? new float[]{4098, 3000, 50, 50}[x + 2 * y] : 1 + x + 2 * y);
        final BufferedDataTable hb = run(node + "h1.tif+hb.tif HIST=match\n").getOutput("h", 0);
        // Frame 0 comes out as 4095, 2986, 0, 0, and frame 1, matched to it, gives 0, 0, 2986,
        // 4095.
        final float[] expected = {4095, 2986, 0, 0, 0, 0, 2986, 4095};
        for (int i = 0; i < 8; i++) {
            assertEquals(expected[i], px(hb, 1, i % 2, i / 2 % 2, i / 4), 0);
        }
        final BufferedDataTable neg = run(node + "neg.tif\n").getOutput("h", 0);
        final BufferedDataTable pos = run(node + "pos.tif\n").getOutput("h", 0);
        for (int i = 0; i < 4; i++) {
            // Without matching, both inputs come out as 1..4 in pixel order.
            assertEquals(i + 1, px(pos, 0, i % 2, i / 2, 0), 0);
            assertEquals(i + 1, px(neg, 0, i % 2, i / 2, 0), 0);
        }
    }

    @Test
    public void imagewiseStabiliserFindsTheShiftOnADarkBackground() throws Exception {
        // pixel (0,0) is 0 in every frame, so the reference must start from the frames themselves
        tif("d.tif", 32, 32, 30, (x, y, t) -> x >= 10 && x <= 15 && y - (t < 20 ? 10 : 12) >= 0
            && y - (t < 20 ? 10 : 12) < 6 ? 900 : 0);
        final BufferedDataTable out = run("s " + P + "stabiliser.StabiliserNodeFactory in=d.tif IMAGEWISE=true MAXSHIFT=6\n")
            .getOutput("s", 0);
        // The height drops by 2, the same as the move of the square.
        assertArrayEquals(new long[]{32, 30, 30}, img(out, 0, 0).dimensionsAsLongArray());
        for (int y = 0; y < 30; y++) {
            // At x = 12 the square must lie on rows 10..15 in frame 5 and in frame 25, so the
            // later frames are moved back 2 rows.
            assertEquals("y " + y, y >= 10 && y <= 15, px(out, 0, 12, y, 5) > 500);
            assertEquals("y " + y, y >= 10 && y <= 15, px(out, 0, 12, y, 25) > 500);
        }
    }

    @Test
    public void imagewiseStabiliserKeepsAnUnshiftedFrameThatCorrelatesNegatively() throws Exception {
        // frame 0 is the inverse of the others, so its only correlation with the reference is below 0
        tif("m.tif", 8, 8, 20, (x, y, t) -> t == 0 ? 100 - x - 8 * y : x + 8 * y);
        final BufferedDataTable out = run("s " + P + "stabiliser.StabiliserNodeFactory in=m.tif IMAGEWISE=true MAXSHIFT=1\n")
            .getOutput("s", 0);
        assertArrayEquals(new long[]{8, 8, 20}, img(out, 0, 0).dimensionsAsLongArray());
        // 100 - 3 - 40 = 57 is the original value of frame 0, which is kept unshifted.
        assertEquals(100 - 3 - 8 * 5, px(out, 0, 3, 5, 0), 0);
    }
}
