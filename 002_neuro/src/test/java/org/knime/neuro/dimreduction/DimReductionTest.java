/*
 * Runs three dimension-reduction nodes, convex cone, sampling PCA and CCIPCA, through FlowRunner
 * on small synthetic float movies written as TIFFs. Each test checks the outputs against what its
 * movie was built to contain. The helpers build two such movies: two squares that light up in
 * separate halves of the time range, and a rank-2 movie from a known formula. Each flow line names
 * its node, and tests fetch outputs by that name and read them pixel by pixel through the FlowTest
 * helpers. The last test also drives the dialogs and views through whenShown.
 */
package org.knime.neuro.dimreduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.swing.JSpinner;

import net.imglib2.meta.ImgPlus;

import org.junit.Test;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.FlowRunner;
import org.knime.neuro.FlowTest;

public class DimReductionTest extends FlowTest {

    private static final String CONE = "org.knime.neuro.dimreduction.convexcone.ConvexConeNodeFactory";

    private static final String PCA = "org.knime.neuro.dimreduction.samplingpca.SamplingPCANodeFactory";

    private static final String INC = "org.knime.neuro.dimreduction.ccipca.CCIPCANodeFactory";

    /** Two squares active one after the other, small positive noise everywhere. */
    private String squares() throws Exception {
        // A fixed seed keeps the noise, and so every result, the same on each run.
        final Random rand = new Random(1);
        // The first square covers x and y in [2, 6) during frames 0 to 19, and the second covers
        // [9, 13) during frames 20 to 39. The added 3 puts both far above the noise, which is
        // below 0.01.
        return tif("squares.tif", 16, 16, 40, (x, y, t) -> (float)(0.01 * rand.nextDouble()
            + (inSquare(x, y, 2) && t < 20 ? 3 + Math.sin(t) : 0) + (inSquare(x, y, 9) && t >= 20 ? 3 + Math.cos(t) : 0)));
    }

    /** A rank-2 movie: two spatial patterns times two time courses; frame 0 is 0 at x = 0. */
    private String rank2() throws Exception {
        return tif("rank2.tif", 8, 8, 20, (x, y, t) -> (float)(value(x, y, t)));
    }

    private static double value(final int x, final int y, final int t) {
        // Only two terms vary in time, sin(t) and cos(t / 2), and each multiplies one fixed
        // pattern, (1 + x + y) and x. At t = 0 the value reduces to x.
        return (1 + x + y) * Math.sin(t) + x * Math.cos(t / 2.0);
    }

    private static boolean inSquare(final int x, final int y, final int from) {
        // The range is half-open, so from = 2 covers 2, 3, 4 and 5, a 4 x 4 square.
        return x >= from && x < from + 4 && y >= from && y < from + 4;
    }

    @Test
    public void convexConeFindsBothSquares() throws Exception {
        final FlowRunner run = run("cone " + CONE + " in=" + squares() + " k=2 REFINE=false\n");
        final BufferedDataTable maps = run.getOutput("cone", 0);
        final BufferedDataTable labels = run.getOutput("cone", 1);
        assertEquals(2, maps.getRowCount());
        // Which square becomes component 1 is not fixed, so the label found at (3, 3), inside the
        // square at 2, decides the order.
        final int first = px(labels, 0, 3, 3, 0) == 1 ? 2 : 9;
        final int second = first == 2 ? 9 : 2;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                final double label = px(labels, 0, x, y, 0);
                if (inSquare(x, y, first) || inSquare(x, y, second)) {
                    assertEquals(inSquare(x, y, first) ? 1 : 2, label, 0);
                    final int map = inSquare(x, y, first) ? 0 : 1;
                    // Each square must dominate its own map by more than ten times the other map
                    // at that pixel, and by ten times its own map at (0, 15), which lies outside
                    // both squares.
                    assertTrue(px(maps, map, x, y, 0) > 10 * px(maps, 1 - map, x, y, 0));
                    assertTrue(px(maps, map, x, y, 0) > 10 * px(maps, map, 0, 15, 0));
                }
            }
        }
        assertEquals(16, img(labels, 0, 0).dimension(0));
    }

    @Test
    public void convexConeTakesKFromOneToThePixels() throws Exception {
        final String movie = rank2();
        // k must lie between 1 and the number of pixels, 8 * 8 = 64, so 0 and 65 both fail. The
        // messages are matched by substring.
        assertTrue(failure("cone " + CONE + " in=" + movie + " k=0\n").contains("The value of \"k\" must be in [1, "));
        assertTrue(failure("cone " + CONE + " in=" + movie + " k=65\n")
            .contains("k (65) exceeds the number of pixels (64)"));
    }

    @Test
    public void samplingPcaExactReproducesRank2AndApproximateGivesTheNote() throws Exception {
        final String movie = rank2();
        final FlowRunner run = run("pca " + PCA + " in=" + movie + " K=2 EXACT=true\n"
            + "approx " + PCA + " in=" + movie + " K=2 EXACT=false\n"
            // more pixels than the 36 inner ones, the only ones with weight
            + "all " + PCA + " in=" + movie + " K=2 EXACT=false SAMPLINGRATE=1\n");
        final BufferedDataTable v = run.getOutput("pca", 0);
        final BufferedDataTable u = run.getOutput("pca", 1);
        assertEquals(20, v.getRowCount());
        assertEquals(2, v.getDataTableSpec().getNumColumns());
        assertEquals(1, u.getRowCount());
        // U holds both spatial components as the two planes of one image along dimension 2.
        assertEquals(2, img(u, 0, 0).dimension(2));
        for (int t = 0; t < 20; t++) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    final double in = value(x, y, t);
                    // Rebuilds each pixel from the exact PCA as the sum of its two component
                    // images times row t of V. The tolerance is relative, with a floor of 1e-3 for
                    // values near 0.
                    final double uv = px(u, 0, x, y, 0) * num(v, t, 0) + px(u, 0, x, y, 1) * num(v, t, 1);
                    assertEquals(in, uv, 1e-3 * Math.abs(in) + 1e-3);
                }
            }
        }
        assertEquals(20, run.getOutput("approx", 0).getRowCount());
        assertEquals(20, run.getOutput("all", 0).getRowCount());
        // The approximate run puts only this note into its second output, instead of images.
        assertEquals("For approximate PCA, no images are computed. Perform postmultiplication with "
            + "TimeseriesProjector to obtain images.", row(run.getOutput("approx", 1), 0).getCell(0).toString());
    }

    @Test
    public void ccipcaFindsTheRank1Pattern() throws Exception {
        // 2 * y % 5 groups as (2y) mod 5, so y = 3 gives 1. The time factor 2 + sin(t / 4) stays
        // between 1 and 3, so every frame is a positive multiple of one pattern.
        tif("rank1.tif", 8, 8, 100, (x, y, t) -> (float)((1 + x + 2 * y % 5) * (2 + Math.sin(t / 4.0))));
        final BufferedDataTable out = run("inc " + INC + " in=rank1.tif K=1\n").getOutput("inc", 0);
        assertEquals(1, out.getRowCount());
        assertEquals("Component: 0", row(out, 0).getKey().toString());
        final ImgPlus<?> c = img(out, 0, 0);
        assertEquals(8, c.dimension(0));
        assertEquals(1, c.dimension(2));
        double sa = 0, sb = 0, sab = 0, saa = 0, sbb = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                final double a = 1 + x + 2 * y % 5;
                final double b = px(out, 0, x, y, 0);
                sa += a;
                sb += b;
                sab += a * b;
                saa += a * a;
                sbb += b * b;
            }
        }
        // This is the Pearson correlation between the known pattern and the component over the 64
        // pixels. Any positive scaling of the pattern gives 1, so only the shape is tested.
        final double corr = (sab - sa * sb / 64) / Math.sqrt((saa - sa * sa / 64) * (sbb - sb * sb / 64));
        assertTrue("correlation " + corr, corr > 0.9);
    }

    @Test
    public void ccipcaGivesFiniteComponentsWhenTheFirstPixelIs0() throws Exception {
        // In rank2, frame 0 is 0 wherever x = 0, including the first pixel, which is the case this
        // test name refers to.
        final BufferedDataTable out = run("inc " + INC + " in=" + rank2() + " K=2\n").getOutput("inc", 0);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                assertTrue(Double.isFinite(px(out, 0, x, y, 0)) && Double.isFinite(px(out, 1, x, y, 0)));
            }
        }
    }

    @Test
    public void dialogsReachTheModelsAndViewsOpen() throws Exception {
        final String movie = rank2();
        final StringBuilder flow = new StringBuilder();
        // each dialog sets its number of components to 3
        for (final String[] node : new String[][]{{"cone", CONE, "k=2"}, {"pca", PCA, "K=2"}, {"inc", INC, ""}}) {
            // Registered before the run, the watcher sets the first JSpinner in the dialog to 3
            // and presses OK.
            whenShown("Dialog - " + node[0], w -> find(w, JSpinner.class, null).setValue(3), "OK");
            flow.append("dialog " + node[0] + "\n" + node[0] + " " + node[1] + " in=" + movie + " " + node[2] + "\n");
            // Only cone and pca get a view line here, and each view window must appear or the run
            // fails.
            if (!node[0].equals("inc")) {
                whenShown("View 0 - " + node[0], w -> { }, null);
                flow.append("view " + node[0] + "\n");
            }
        }
        final FlowRunner run = run(flow.toString());
        // Three rows or columns in each output show that the dialog's 3 replaced the k=2 and K=2
        // given on the node lines, and the unset value for inc.
        assertEquals(3, run.getOutput("cone", 0).getRowCount());
        assertEquals(3, run.getOutput("pca", 0).getDataTableSpec().getNumColumns());
        assertEquals(3, run.getOutput("inc", 0).getRowCount());
    }
}
