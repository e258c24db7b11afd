package org.knime.neuro.preprocessing;

import static org.junit.Assert.assertEquals;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;

import org.junit.Test;
import org.knime.core.node.FlowRunner;
import org.knime.neuro.FlowTest;

/** Every preprocessing node's dialog and views open, and the dialog's settings reach the model. */
public class PreprocessingDialogsTest extends FlowTest {

    private static final String P = "org.knime.neuro.preprocessing.";

    @Test
    public void dialogsAndViewsOpenAndHandTheirSettingsToTheModel() throws Exception {
        tif("m.tif", 8, 8, 20, (x, y, t) -> t + 1);
        final float[] x0 = {1, 1, 2, 4};
        tif("f.tif", 2, 1, 4, (x, y, t) -> x == 0 ? x0[t] : 2);
        tif("ramp.tif", 2, 1, 5, (x, y, t) -> t);
        final String[][] nodes = {
            {"zscore", "zscore.ZScoreNodeFactory in=m.tif", "1"},
            {"temporal", "temporalfilter.TemporalFilterNodeFactory in=ramp.tif", "0"},
            {"fold", "foldchange.FoldChangeNodeFactory in=f.tif refData=2 NORMALISATION=\"(F - F_0) / F_0\"", "0"},
            {"histo", "histogramnormalisation.HistogramNormalisationNodeFactory in=m.tif", "1"},
            {"arith", "imagearithmetic.ImageArithmeticNodeFactory in=m.tif,m.tif", "1"},
            {"spatial", "spatialfilter.SpatialFilterNodeFactory in=m.tif", "0"},
            {"stab", "stabiliser.StabiliserNodeFactory in=m.tif", "1"},
            {"toimage", "tabletoimage.TableToImageNodeFactory in=table.0", "1"}};
        final StringBuilder flow = new StringBuilder("table org.knime.neuro.misc.imagetotable.ImageToTableNodeFactory in=m.tif\n");
        for (final String[] n : nodes) {
            flow.append("dialog " + n[0] + "\n" + n[0] + " " + P + n[1] + "\nview " + n[0] + "\n");
            if (n[2].equals("1")) {
                whenShown("View 0 - " + n[0], w -> { }, null);
            }
        }
        whenShown("Dialog - zscore", w -> find(w, AbstractButton.class, "centering only").doClick(), "OK");
        whenShown("Dialog - temporal", w -> find(w, AbstractButton.class, "moving average").doClick(), "OK");
        // the offset spinner's arrow steps it from 0 to 1
        whenShown("Dialog - fold", w -> {
            final JSpinner offset = find(w, JSpinner.class, null);
            offset.setValue(offset.getNextValue());
        }, "OK");
        for (final String n : new String[]{"histo", "arith", "spatial", "stab", "toimage"}) {
            whenShown("Dialog - " + n, w -> { }, "OK");
        }
        final FlowRunner run = run(flow.toString());
        assertEquals(-9.5, px(run.getOutput("zscore", 0), 0, 2, 3, 0), 1e-5);
        assertEquals(11 / 3.0, px(run.getOutput("temporal", 0), 0, 1, 0, 4), 1e-5);
        // F_0 = mean of frames 1 and 2 = 1.5
        assertEquals((4 - 1.5) / 1.5, px(run.getOutput("fold", 0), 0, 0, 0, 3), 1e-5);
        assertEquals(20, px(run.getOutput("toimage", 0), 0, 7, 7, 19), 0);
        assertEquals(0, px(run.getOutput("arith", 0), 0, 7, 7, 19), 0);
    }
}
