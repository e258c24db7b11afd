/*
 * Runs small flows of the misc nodes on movies and tables written before each test, then checks
 * their outputs pixel by pixel and cell by cell. Each flow line gives a node name, its factory
 * class and its settings. An in= setting names files or earlier outputs such as meta.0. The string
 * constants hold such lines, and each test joins or edits them. inputs() writes the shared files
 * that the expected numbers below are traced from. Failures, warnings, views and dialogs go
 * through the same runner.
 */
package org.knime.neuro.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.swing.JSpinner;

import org.junit.Before;
import org.junit.Test;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.FlowRunner;
import org.knime.neuro.FlowTest;

public class MiscTest extends FlowTest {

    /**
     * The leading space joins a node name to the package, so "apply" + P gives "apply
     * org.knime.neuro.misc.".
     */
    private static final String P = " org.knime.neuro.misc.";

    /** The VWSReader's stacks with their VWS_PST and VWS_StartTime columns. */
    private String meta;

    /**
     * Reads ts.csv and the first output of the node named meta.
     */
    private static final String APPLY = "apply" + P + "applymetadata.ApplyMetaDataNodeFactory in=ts.csv,meta.0\n";

    private static final String BACK = "back" + P + "backproject.BackProjectNodeFactory in=f1.tif,m3.tif\n";

    /**
     * DISC carries neither name nor inputs, so each test adds its own name in front and its in=
     * and settings behind.
     */
    private static final String DISC = P + "discretizer.DiscretizerNodeFactory";

    private static final String TABLE = "table" + P + "imagetotable.ImageToTableNodeFactory in=m432.tif\n";

    private static final String BLOCKS = "blocks" + P + "makeblocks.MakeBlocksNodeFactory in=";

    private static final String MULT =
        "mult" + P + "matrixmultiplication.MatrixMultiplicationNodeFactory in=m3.tif,k.csv\n";

    /**
     * FILTER is completed per test in the same way as DISC.
     */
    private static final String FILTER = P + "timeseriesfilter.TimeseriesFilterNodeFactory";

    private static final String PROJ =
        "proj" + P + "timeseriesprojector.TimeseriesProjectorNodeFactory in=t.csv,m6.tif\n";

    @Before
    public void inputs() throws Exception {
        // Built per test from the path that vws("") returns; RATIOS=false makes the reader give
        // one row per stack, here dbb1 and dbb2.
        meta = "meta org.knime.neuro.movie.vwsreader.VWSReaderNodeFactory INPUTFILE=\"" + vws("") + "\" RATIOS=false\n";
        // whole numbers are read as integer cells (here and in k.csv, series.csv and t.csv)
        file("ts.csv", "RowID,1,2\na,1.5,10\nb,2.5,20\nc,3.5,30\nd,4.5,40\n");
        // f1 marks only pixels (0,0) and (1,0) of a single 4 x 4 frame.
        tif("f1.tif", 4, 4, 1, (x, y, t) -> y == 0 && x < 2 ? 1 : 0);
        // Each value encodes its place, x + 4y + 16t, so (3,2,1) holds 27.
        tif("m3.tif", 4, 4, 3, (x, y, t) -> x + 4 * y + 16 * t);
        // Over 8 x 8 x 4 pixels, each value 0..255 appears exactly once.
        tif("d.tif", 8, 8, 4, (x, y, t) -> x + 8 * y + 64 * t);
        tif("m432.tif", 4, 3, 2, (x, y, t) -> 1 + x + 10 * y + 100 * t);
        // Each row weights the three frames of m3: r0 takes frame 0, and r1 adds frames 1 and 2.
        file("k.csv", "RowID,a,b,c\nr0,1.0,0,0\nr1,0.0,1,1\n");
        // Label 1 is a 5 x 5 square at x and y 1..5, and label 2 is the single pixel (8,8).
        tif("label.tif", 10, 10, 1, (x, y, t) -> x >= 1 && x <= 5 && y >= 1 && y <= 5 ? 1 : x == 8 && y == 8 ? 2 : 0);
        // Frame 0 repeats label.tif, and frame 1 is filled with 2.
        tif("label2.tif", 10, 10, 2, (x, y, t) -> t == 1 ? 2 : x >= 1 && x <= 5 && y >= 1 && y <= 5 ? 1
            : x == 8 && y == 8 ? 2 : 0);
        final StringBuilder series = new StringBuilder("RowID,a,b\n");
        for (int r = 0; r < 20; r++) {
            // Row r holds a = r + 0.5 and b = 100 + r.
            series.append(r).append(',').append(r + 0.5).append(',').append(100 + r).append('\n');
        }
        file("series.csv", series.toString());
        // c0 runs 1..6, and c1 alternates 1, 0.
        file("t.csv", "RowID,c0,c1\na,1.0,1\nb,2.0,0\nc,3.0,1\nd,4.0,0\ne,5.0,1\nf,6.0,0\n");
        // Each frame equals 2 c0 + 3 c1 of its row: t = 0 gives 2 + 3 = 5, and t = 1 gives 4.
        tif("m6.tif", 4, 4, 6, (x, y, t) -> 2 * (t + 1) + 3 * ((t + 1) % 2));
    }

    @Test
    public void applyMetaDataGivesOneRowPerMovieAndComponent() throws Exception {
        final BufferedDataTable out = run(meta + APPLY).getOutput("apply", 0);
        assertEquals("[Response Unit, VWS_File, VWS_Frames, VWS_Dimensions, VWS_PST, VWS_StartTime, frame0, frame1]",
            names(out));
        // Row 2 is keyed "1, 0" and, by rows 0 and 3 below, holds the second component of the
        // first movie.
        assertEquals("1, 0", row(out, 2).getKey().toString());
        final String file = new File(tmp.getRoot(), "exp.vws").getPath() + ", 2, 4 x 3, " + tmp.getRoot().getName();
        // Row 0 takes component column 1 at ts.csv rows a and b (1.5, 2.5) for dbb1. Row 3 takes
        // column 2 at rows c and d (30, 40) for dbb2. The four time rows are thus the two movies'
        // two frames in order.
        assertEquals("[1, " + file + "\\dbb1, 10:15:30, 1.5, 2.5]", cells(out, 0));
        assertEquals("[2, " + file + "\\dbb2, 10:15:30, 30.0, 40.0]", cells(out, 3));
    }

    @Test
    public void backProjectAveragesTheFilterPixels() throws Exception {
        // two filter rows of two frames each: the columns are numbered, not named after other rows
        tif("f2.tif", 4, 4, 2, (x, y, t) -> y == 0 && x == t ? 1 : 0);
        tif("g2.tif", 4, 4, 2, (x, y, t) -> y == 0 && x == t + 2 ? 1 : 0);
        // The second node reads in=f2.tif+g2.tif,m3.tif: two filter images in one input, each with
        // two frames.
        final FlowRunner run = run(BACK + BACK.replaceFirst("back", "back2").replace("f1", "f2.tif+g2"));
        final BufferedDataTable out = run.getOutput("back", 0);
        assertEquals("[1, 2, 3, 4]", names(run.getOutput("back2", 0)));
        assertEquals("[f1.tif]", names(out));
        // One output row per frame of m3.
        assertEquals(3, out.getRowCount());
        assertEquals("2", row(out, 2).getKey().toString());
        for (int t = 0; t < 3; t++) {
            // f1 covers (0,0) and (1,0), where m3 holds 16t and 1 + 16t; their average is 0.5 +
            // 16t.
            assertEquals(0.5 + 16 * t, num(out, t, 0), 1e-6);
        }
    }

    @Test
    public void discretizerBinsTheIntensities() throws Exception {
        // the column setting reaches the model, so the reader's one column is used without auto-configuration
        final FlowRunner run = run("plain" + DISC + " in=d.tif column=Image dtype=local Bins=4 NORM=false\n"
            + "norm" + DISC + " in=d.tif dtype=local Bins=4 NORM=true\n");
        // With NORM=true the four bins map to these int values instead of 0..3.
        final int[] norm = {-2147483648, -1073741824, 0, 1073741823};
        for (int v = 0; v < 256; v += 21) {
            // v steps 0, 21, …, 252 and is read at x = v % 8, y = v / 8 % 8, t = v / 64, the pixel
            // that holds v. Four equal bins over 0..255 give bin v / 64; for example, v = 147 sits
            // at (3,2,2) in bin 2.
            assertEquals(v / 64, px(run.getOutput("plain", 0), 0, v % 8, v / 8 % 8, v / 64), 0);
            assertEquals(norm[v / 64], px(run.getOutput("norm", 0), 0, v % 8, v / 8 % 8, v / 64), 0);
        }
        assertEquals("[Image_converted]", names(run.getOutput("plain", 0)));
        // No warning, since the column was given rather than chosen automatically.
        assertNull(run.getWarning("plain"));
    }

    @Test
    public void imageToTableIsReadBackByTableToImage() throws Exception {
        final FlowRunner run = run(TABLE
            + "movie org.knime.neuro.preprocessing.tabletoimage.TableToImageNodeFactory in=table.0\n");
        final BufferedDataTable table = run.getOutput("table", 0);
        assertEquals("[width: 4, height: 3, frames: 2, 3]", names(table));
        assertEquals(6, table.getRowCount());
        // Row 5, the last of 3 heights × 2 frames, is keyed "1, 2"; its values are those of y = 2
        // in frame 1.
        assertEquals("1, 2", row(table, 5).getKey().toString());
        for (int x = 0; x < 4; x++) {
            assertEquals(1 + x + 20 + 100, num(table, 5, x), 0);
        }
        final BufferedDataTable movie = run.getOutput("movie", 0);
        for (int i = 0; i < 24; i++) {
            // i = x + 4y + 12t walks every pixel of the rebuilt movie, so it must equal m432
            // everywhere.
            assertEquals(1 + i % 4 + 10 * (i / 4 % 3) + 100 * (i / 12), px(movie, 0, i % 4, i / 4 % 3, i / 12), 0);
        }
    }

    @Test
    public void makeBlocksKeepsAllFramesInOrder() throws Exception {
        tif("m2500.tif", 8, 8, 2500, (x, y, t) -> t);
        final BufferedDataTable out = run(BLOCKS + "m2500.tif BLOCKLENGTH=1000\n").getOutput("blocks", 0);
        // 2500 frames with BLOCKLENGTH=1000 come out as two rows.
        assertEquals(2, out.getRowCount());
        assertEquals("1", row(out, 1).getKey().toString());
        for (int t = 0; t < 2500; t++) {
            // Frame t lies in row t / 1250 at frame t % 1250, so t = 1300 is row 1, frame 50. The
            // pixel value is t, so a match proves the order is kept.
            assertEquals(t, px(out, t / 1250, 7, 7, t % 1250), 0);
        }
        assertEquals(1250, img(out, 1, 0).dimension(2));
    }

    @Test
    public void matrixMultiplicationSumsWeightedFrames() throws Exception {
        final BufferedDataTable out = run(MULT).getOutput("mult", 0);
        // The two rows of k.csv give two output frames.
        assertEquals(2, img(out, 0, 0).dimension(2));
        // At (3,2) the frames of m3 hold 11, 27 and 43. r0 keeps 11, and r1 gives 27 + 43 = 70.
        assertEquals(3 + 8, px(out, 0, 3, 2, 0), 1e-6);
        assertEquals(3 + 8 + 16 + 3 + 8 + 32, px(out, 0, 3, 2, 1), 1e-6);
    }

    @Test
    public void timeseriesFilterMeasuresShapesOnFrameZeroOfALongerMap() throws Exception {
        final FlowRunner run = run("filter" + FILTER + " in=label2.tif,series.csv Size=3 Circularity=0.5\n");
        final BufferedDataTable map = run.getOutput("filter", 0);
        final BufferedDataTable series = run.getOutput("filter", 1);
        // Frame 1 of label2 was all 2 and comes out 0, so only the shapes of frame 0 are kept.
        assertEquals(0, px(map, 0, 3, 3, 1), 0);
        assertEquals(1, px(map, 0, 1, 1, 0), 0);
        assertEquals(1, px(map, 0, 5, 5, 0), 0);
        // The one-pixel label 2 is removed under Size=3, while the 5 x 5 square stays.
        assertEquals(0, px(map, 0, 8, 8, 0), 0);
        assertEquals("[1, 2]", names(series));
        for (int r = 0; r < 20; r++) {
            assertEquals(r + 0.5, num(series, r, 0), 0);
            // Column 2, belonging to the removed label, is 0 in all 20 rows, while column 1 keeps
            // a.
            assertEquals(0, num(series, r, 1), 0);
        }
    }

    @Test
    public void timeseriesProjectorGivesTheCoefficientMaps() throws Exception {
        // c1 = 2 c0: the least-squares solution of least norm, (a, b) = (s, 2 s) / 5 with a + 2 b = s = 209 / 91
        file("t2.csv", "RowID,c0,c1\na,1.0,2.0\nb,2.0,4.0\nc,3.0,6.0\nd,4.0,8.0\ne,5.0,10.0\nf,6.0,12.0\n");
        final FlowRunner run = run(PROJ + PROJ.replaceFirst("proj", "rank").replace("t.csv", "t2.csv"));
        // At (2,1) the frames of m6 are 5, 4, 9, 8, 13, 12; their dot product with c0 is 209, and
        // c0 · c0 = 91.
        assertEquals(209.0 / 91 / 5, px(run.getOutput("rank", 0), 0, 2, 1, 0), 1e-4);
        assertEquals(2 * 209.0 / 91 / 5, px(run.getOutput("rank", 0), 0, 2, 1, 1), 1e-4);
        final BufferedDataTable out = run.getOutput("proj", 0);
        assertEquals(2, img(out, 0, 0).dimension(2));
        for (int i = 0; i < 16; i++) {
            // m6 is exactly 2 c0 + 3 c1, so the two coefficient maps are 2 and 3 at every pixel.
            assertEquals(2, px(out, 0, i % 4, i / 4, 0), 1e-4);
            assertEquals(3, px(out, 0, i % 4, i / 4, 1), 1e-4);
        }
    }

    @Test
    public void checkedMistakes() throws Exception {
        file("six.csv", "RowID,1\na,1.0\nb,1.0\nc,1.0\nd,1.0\ne,1.0\nf,1.0\n");
        // six.csv has six time rows, but the two two-frame movies give four time points.
        assertTrue(failure(meta + APPLY.replace("ts.csv", "six.csv"))
            .contains("Movie and time series do not match. Different number of time points."));
        // A plain table with no column setting leaves the discretizer nothing selected.
        assertTrue(failure("disc" + DISC + " in=ts.csv\n").contains("No column selected!"));
        tif("w2.tif", 2, 3, 2, (x, y, t) -> x);
        // w2 is only 2 pixels wide.
        assertTrue(failure(TABLE.replace("m432", "w2")).contains("Images must be at least 3 pixels wide"));
    }

    @Test
    public void viewsOpenAndTheDialogsReachTheModels() throws Exception {
        // Each dialog line comes before its node line, so the setting made in the dialog is the
        // one the node runs with.
        final StringBuilder flow = new StringBuilder(meta + "dialog disc\ndialog blocks\n" + APPLY + BACK + "disc" + DISC
            + " in=d.tif Bins=4 NORM=false\n" + TABLE + BLOCKS + "m6.tif\n" + MULT + "filter" + FILTER
            + " in=label.tif,series.csv Size=3\n" + PROJ);
        for (final String n : new String[]{"apply", "back", "table", "blocks", "mult", "filter", "proj"}) {
            flow.append("view ").append(n).append('\n');
            // Registers an empty handler for each view window titled "View 0 - name".
            whenShown("View 0 - " + n, w -> { }, null);
        }
        // both dialogs set their number (bins, block length) to 2
        for (final String n : new String[]{"disc", "blocks"}) {
            whenShown("Dialog - " + n, w -> find(w, JSpinner.class, null).setValue(2), "OK");
        }
        final FlowRunner run = run(flow.toString());
        // With 2 bins instead of 4, pixel (7,7,3), which holds 255, falls in the upper bin, 1.
        assertEquals(1, px(run.getOutput("disc", 0), 0, 7, 7, 3), 0);
        // A block length of 2 over the six frames of m6 gives 3 rows.
        assertEquals(3, run.getOutput("blocks", 0).getRowCount());
    }

    /**
     * Column names joined by Arrays.toString, for example "[f1.tif]".
     */
    private static String names(final BufferedDataTable table) {
        final String[] names = new String[table.getDataTableSpec().getNumColumns()];
        for (int c = 0; c < names.length; c++) {
            names[c] = table.getDataTableSpec().getColumnSpec(c).getName();
        }
        return Arrays.toString(names);
    }

    /**
     * Joins the toString of every cell in row r.
     */
    private static String cells(final BufferedDataTable table, final int r) {
        final String[] cells = new String[table.getDataTableSpec().getNumColumns()];
        for (int c = 0; c < cells.length; c++) {
            cells[c] = row(table, r).getCell(c).toString();
        }
        return Arrays.toString(cells);
    }
}
