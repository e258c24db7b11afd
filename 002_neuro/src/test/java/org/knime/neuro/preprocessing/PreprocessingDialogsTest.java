package org.knime.neuro.preprocessing;

import static org.junit.Assert.assertEquals;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;

import org.junit.Test;
import org.knime.core.node.FlowRunner;
import org.knime.neuro.FlowTest;

/** Every preprocessing node's views open, and a dialog's changed setting reaches the model. */
public class PreprocessingDialogsTest extends FlowTest {

    private static final String P = "org.knime.neuro.preprocessing.";

    @Test
    public void dialogsAndViewsOpenAndHandTheirSettingsToTheModel() throws Exception {
        tif("m.tif", 8, 8, 20, (x, y, t) -> t + 1);
        final float[] x0 = {1, 1, 2, 4};
        tif("f.tif", 2, 1, 4, (x, y, t) -> x == 0 ? x0[t] : 2);
        tif("ramp.tif", 2, 1, 5, (x, y, t) -> t);
        tif("p.tif", 5, 5, 1, (x, y, t) -> x == 2 && y == 2 ? 19 : 10);
        // name, node line, whether it has a view, whether its dialog is opened
        final String[][] nodes = {
            {"zscore", "zscore.ZScoreNodeFactory in=m.tif", "1", "1"},
            {"temporal", "temporalfilter.TemporalFilterNodeFactory in=ramp.tif", "0", "1"},
            {"fold", "foldchange.FoldChangeNodeFactory in=f.tif refData=2 NORMALISATION=\"(F - F_0) / F_0\"", "0", "1"},
            {"histo", "histogramnormalisation.HistogramNormalisationNodeFactory in=p.tif", "1", "1"},
            {"arith", "imagearithmetic.ImageArithmeticNodeFactory in=m.tif,m.tif", "1", "1"},
            {"spatial", "spatialfilter.SpatialFilterNodeFactory in=p.tif FilterAlg=Average", "0", "1"},
            {"stab", "stabiliser.StabiliserNodeFactory in=m.tif", "1", "0"},
            {"toimage", "tabletoimage.TableToImageNodeFactory in=table.0", "1", "0"}};
        final StringBuilder flow = new StringBuilder("table org.knime.neuro.misc.imagetotable.ImageToTableNodeFactory in=m.tif\n");
        for (final String[] n : nodes) {
            flow.append((n[3].equals("1") ? "dialog " + n[0] + "\n" : "") + n[0] + " " + P + n[1] + "\nview " + n[0] + "\n");
            if (n[2].equals("1")) {
                whenShown("View 0 - " + n[0], w -> { }, null);
            }
        }
        whenShown("Dialog - zscore", w -> find(w, AbstractButton.class, "centering only").doClick(), "OK");
        // cut-off 0.5: RC = 1 / pi
        whenShown("Dialog - temporal", w -> find(w, JSpinner.class, null).setValue(0.5), "OK");
        // the offset spinner's arrow steps it from 0 to 1
        whenShown("Dialog - fold", w -> {
            final JSpinner offset = find(w, JSpinner.class, null);
            offset.setValue(offset.getNextValue());
        }, "OK");
        whenShown("Dialog - histo", w -> find(w, AbstractButton.class, "histogram matching (all images to first)")
            .doClick(), "OK");
        whenShown("Dialog - arith", w -> find(w, AbstractButton.class, "addition").doClick(), "OK");
        whenShown("Dialog - spatial", w -> find(w, JSpinner.class, null).setValue(5), "OK");
        final FlowRunner run = run(flow.toString());
        assertEquals(-9.5, px(run.getOutput("zscore", 0), 0, 2, 3, 0), 1e-5);
        // the high pass of a ramp: y1 = RC / (RC + 1)
        assertEquals(1 / (1 + Math.PI), px(run.getOutput("temporal", 0), 0, 1, 0, 1), 1e-5);
        // F_0 = mean of frames 1 and 2 = 1.5
        assertEquals((4 - 1.5) / 1.5, px(run.getOutput("fold", 0), 0, 0, 0, 3), 1e-5);
        // the first frame is its own reference: its largest value goes to the last bin
        assertEquals(4095, px(run.getOutput("histo", 0), 0, 2, 2, 0), 0);
        assertEquals(40, px(run.getOutput("arith", 0), 0, 7, 7, 19), 0);
        // a 5 x 5 kernel averages only the centre pixel
        assertEquals((19 + 24 * 10) / 25.0, px(run.getOutput("spatial", 0), 0, 2, 2, 0), 1e-5);
        assertEquals(10, px(run.getOutput("spatial", 0), 0, 1, 1, 0), 0);
    }
}
