/*
 * Runs flows of the movie nodes and checks their tables. The VWS reader is tested on .vws and .log
 * files, with ratios on and off and with an unpaired stack. The dialog tests handle windows
 * through handlers registered before the run. The remaining tests cover VwsToTxt, concatenation,
 * merge and split, row extraction and views. The A and B stacks, the VWS text and the writing of
 * files come from FlowTest. The final test reads .log metadata blocks directly, without a flow.
 */
package org.knime.neuro.movie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;

import loci.formats.ome.OMEXMLMetadata;

import net.imglib2.type.numeric.integer.ShortType;

import org.junit.Test;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.FlowRunner;
import org.knime.neuro.FlowTest;
import org.knime.neuro.movie.vwsreader.ReadMetaDataFromVWSLOGFiles;

public class MovieTest extends FlowTest {

    private static final String P = "org.knime.neuro.movie.";

    /**
     * Two cells of 4 x 3 pixels and 2 frames, at 340 and 380 nm, whose stacks are img340.pst and
     * img380.pst.
     */
    private static final String LOG = "[Cell 1]\nSize: 4x3 px slice(s) 2 fr\nLocation: C:\\data\\img340.pst\n"
        + "Start time of experiment : 10:15:30 AM\ntiming [ms]: 1000\nMonochromator wavelength [nm]: 340\n"
        + "[Cell 2]\nSize: 4x3 px slice(s) 2 fr\nLocation: C:\\data\\img380.pst\n"
        + "Start time of experiment : 10:15:30 AM\ntiming [ms]: 1200\nMonochromator wavelength [nm]: 380\n";

    /**
     * Builds one flow line for a reader node named vws; the path is quoted.
     */
    private static String reader(final String path, final String settings) {
        return "vws " + P + "vwsreader.VWSReaderNodeFactory INPUTFILE=\"" + path + "\" " + settings + "\n";
    }

    private static void assertRatio(final BufferedDataTable out, final int row) {
        for (int t = 0; t < 2; t++) {
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 4; x++) {
                    // Every pixel of the row, over 4 x 3 x 2, must equal A / B at the same place.
                    assertEquals(A.at(x, y, t) / B.at(x, y, t), px(out, row, x, y, t), 1e-6);
                }
            }
        }
    }

    @Test
    public void vwsReaderGivesRatiosOrTheRawStacks() throws Exception {
        final String path = vws("");
        // With default settings the two stacks become one ratio row.
        BufferedDataTable out = run(reader(path, "")).getOutput("vws", 0);
        assertEquals(1, out.getRowCount());
        assertEquals("Row0", row(out, 0).getKey().toString());
        assertEquals("exp.vws", out.getDataTableSpec().getColumnSpec(0).getName());
        assertArrayEquals(new long[]{4, 3, 2}, img(out, 0, 0).dimensionsAsLongArray());
        assertRatio(out, 0);
        // The ratio row names both cells and both stack files.
        assertEquals("Cell1/Cell2 (dbb1.pst/dbb2.pst)", row(out, 0).getCell(1).toString());
        assertEquals("10:15:30", row(out, 0).getCell(2).toString());

        // RATIOS=false gives one row per stack, and the column is named by the full path.
        out = run(reader(path, "RATIOS=false")).getOutput("vws", 0);
        assertEquals(path, out.getDataTableSpec().getColumnSpec(0).getName());
        assertEquals(2, out.getRowCount());
        for (int r = 0; r < 2; r++) {
            assertEquals("Row" + r, row(out, r).getKey().toString());
            assertEquals(tmp.getRoot().getName() + "\\dbb" + (r + 1), row(out, r).getCell(1).toString());
            assertEquals("10:15:30", row(out, r).getCell(2).toString());
            // The raw stacks keep the short pixel type.
            assertEquals(ShortType.class, img(out, r, 0).firstElement().getClass());
        }
        // Row 0 holds stack A and row 1 holds stack B.
        assertEquals(A.at(0, 2, 1), px(out, 0, 0, 2, 1), 0);
        assertEquals(A.at(3, 1, 1), px(out, 0, 3, 1, 1), 0);
        assertEquals(B.at(3, 2, 1), px(out, 1, 3, 2, 1), 0);
    }

    /** Also with size lines of three numbers (x, y, z), whose second number is the height. */
    @Test
    public void vwsReaderReadsTheLogExample() throws Exception {
        pst("img340", A);
        pst("img380", B);
        for (final String size : new String[]{"4x3 px slice(s) 2 fr", "4x3x2; pixel size: 1.000x1.000x2.500 um (x, y, z)"}) {
            final String log = LOG.replace("4x3 px slice(s) 2 fr", size);
            final BufferedDataTable out =
                run(reader(new File(tmp.getRoot(), file("exp.log", log)).getPath(), "")).getOutput("vws", 0);
            assertEquals(1, out.getRowCount());
            assertRatio(out, 0);
            // Read from a .log, the cell names keep their brackets.
            assertEquals("[Cell 1]/[Cell 2] (img340.pst/img380.pst)", row(out, 0).getCell(1).toString());
            assertEquals("10:15:30", row(out, 0).getCell(2).toString());
        }
    }

    @Test
    public void vwsReaderWarnsOfAnUnpairedStack() throws Exception {
        pst("dbb3", B);
        // dbb3, at 340 nm, has no partner stack.
        final FlowRunner run = run(reader(vws("Cell3 Styles\nStart time of experiment : 11:00:00 AM\n"
            + "Monochromator wavelength [nm]: 340\nTime Code Information\n0 1000\nC:\\data\\dbb3.pst\n"), ""));
        // The unpaired stack adds no row; only the default pair gives one.
        assertEquals(1, run.getOutput("vws", 0).getRowCount());
        assertEquals("Missing correspondig file: dbb3.pst", run.getWarning("vws"));
    }

    /** The dialog lists the sizes of the chosen file, keeps a path typed by hand and the ratio box. */
    @Test
    public void vwsReaderDialogSavesTheTypedPath() throws Exception {
        final String path = vws("");
        pst("img340", A);
        pst("img380", B);
        final File log = new File(tmp.getRoot(), file("exp.log", LOG));
        final Object[] sizes = new Object[1];
        whenShown("Dialog - vws", w -> {
            whenShown("Select .log or .vws file ...", c -> find(c, JFileChooser.class, null)
                .setSelectedFile(log), "Open");
            // Clicking the button opens the chooser, whose handler picks exp.log.
            find(w, JButton.class, "Choose ...").doClick();
            final JList<?> list = find(w, JList.class, null);
            // Records the number of listed sizes and the first entry, for the check below.
            sizes[0] = list.getModel().getSize() + ": " + list.getModel().getElementAt(0);
            list.setSelectedIndex(0);
            // The typed path replaces the chosen .log, and the node uses it.
            find(w, JTextField.class, null).setText(path);
            // Toggles the ratio box, which is why two raw rows come out at the end.
            find(w, JCheckBox.class, null).doClick();
        }, "OK");
        // The empty path in the node line shows that the path comes from the dialog.
        final BufferedDataTable out = run("dialog vws\n" + reader("", "")).getOutput("vws", 0);
        assertEquals("1: 4 x 3 (2)", sizes[0]);
        assertEquals(path, out.getDataTableSpec().getColumnSpec(0).getName());
        assertEquals(2, out.getRowCount());
    }

    /** A missing file fails the node. */
    @Test
    public void vwsToTxtKeepsTheProtocolLines() throws Exception {
        final String path = vws("a IMPULS b IMPULS c time\n");
        final String txt = "txt " + P + "vwstotxt.VwsToTxtNodeFactory INPUTFILE=\"";
        final BufferedDataTable out = run(txt + path + "\"\n").getOutput("txt", 0);
        // Expected rows: the VWS text without its two time-code lines, plus the IMPULS line
        // reduced to the text between its markers, " b ".
        final String[] kept = (VWS.replace("0 1000\n", "").replace("0 1200\n", "") + " b ").split("\n");
        assertEquals(11, out.getRowCount());
        for (int r = 0; r < kept.length; r++) {
            assertEquals("Row " + r, row(out, r).getKey().toString());
            assertEquals(kept[r], row(out, r).getCell(0).toString());
        }
        // A path next to exp.vws that does not exist.
        assertTrue(failure(txt + path.replace("exp.vws", "none.vws") + "\"\n").contains("FileNotFoundException"));
    }

    @Test
    public void concatenateAppendsAndMarksRepeatedKeys() throws Exception {
        tif("a", 4, 3, 2, (x, y, t) -> 1);
        tif("b", 4, 3, 2, (x, y, t) -> 2);
        tif("c", 4, 3, 2, (x, y, t) -> 3);
        // Two input tables: a and b, then a and c.
        final BufferedDataTable out =
            run("cat " + P + "concatenatemovies.ConcatenateMoviesNodeFactory in=a+b,a+c\n").getOutput("cat", 0);
        assertEquals("Image", out.getDataTableSpec().getColumnSpec(0).getName());
        // The second a comes out as a_dup; each key keeps its image, as the pixel values show.
        final String[] keys = {"a", "b", "a_dup", "c"};
        final int[] values = {1, 2, 1, 3};
        for (int r = 0; r < 4; r++) {
            assertEquals(keys[r], row(out, r).getKey().toString());
            assertEquals(values[r], px(out, r, 3, 2, 1), 0);
        }
    }

    @Test
    public void mergedMoviesSplitBackIntoTheOriginals() throws Exception {
        tif("r1", 4, 3, 2, (x, y, t) -> x + 4 * y + 12 * t);
        // r2 has three frames, so the merge holds 2 + 3.
        tif("r2", 4, 3, 3, (x, y, t) -> 100 + x + 4 * y + 12 * t);
        // Split takes the merged movie and the originals that set the piece lengths and keys.
        final FlowRunner run = run("merge " + P + "mergemovies.MergeMoviesNodeFactory in=r1+r2\n"
            + "split " + P + "splitmovie.SplitMovieNodeFactory in=merge.0,r1+r2\n");
        final BufferedDataTable merged = run.getOutput("merge", 0);
        assertEquals("1", row(merged, 0).getKey().toString());
        assertEquals("test", merged.getDataTableSpec().getColumnSpec(0).getName());
        assertArrayEquals(new long[]{4, 3, 5}, img(merged, 0, 0).dimensionsAsLongArray());
        assertEquals(1 + 4 * 2 + 12, px(merged, 0, 1, 2, 1), 0);
        // Merged frame 3 is frame 1 of r2.
        assertEquals(100 + 1 + 4 * 2 + 12, px(merged, 0, 1, 2, 3), 0);
        final BufferedDataTable split = run.getOutput("split", 0);
        assertEquals(2, split.getRowCount());
        for (int r = 0; r < 2; r++) {
            assertEquals("r" + (r + 1), row(split, r).getKey().toString());
            assertArrayEquals(new long[]{4, 3, 2 + r}, img(split, r, 0).dimensionsAsLongArray());
            // For r = 0, frame 1 of r1 at (3,1) is 3 + 4 + 12 = 19; for r = 1, frame 2 of r2 is
            // 100 + 3 + 4 + 24 = 131.
            assertEquals(100 * r + 3 + 4 * 1 + 12 * (r + 1), px(split, r, 3, 1, r + 1), 0);
        }
    }

    /** The row-choice dialog lists the row keys of a one-column table; the picked rows come out in order. */
    @Test
    public void imageExtractorOutputsThePickedRows() throws Exception {
        tif("a", 4, 3, 2, (x, y, t) -> 1);
        tif("b", 4, 3, 2, (x, y, t) -> 2);
        tif("c", 4, 3, 2, (x, y, t) -> 3);
        // The handler stores what it saw, so it can be checked after the run.
        final Object[] shown = new Object[2];
        whenShown("Choose Images / Rows ...", w -> {
            final JTable table = find(w, JTable.class, null);
            shown[0] = table.getValueAt(2, 0);
            shown[1] = table.getValueAt(2, 1);
            table.requestFocus();
            // Selects rows 0 and 2 of the list.
            table.setRowSelectionInterval(0, 0);
            table.addRowSelectionInterval(2, 2);
        }, "OK");
        final BufferedDataTable out =
            run("ext " + P + "imageextractor.ImageExtractorNodeFactory in=c+a+b\n").getOutput("ext", 0);
        assertEquals("b", shown[0]);
        // The dimensions column of b: 4 x 3 x 2.
        assertEquals("( 4 3 2 0 0 )", shown[1]);
        assertEquals(2, out.getRowCount());
        // The picked rows come out in table order: c, then b.
        assertEquals("c", row(out, 0).getKey().toString());
        assertEquals("b", row(out, 1).getKey().toString());
    }

    /** The views of the area open; VwsToTxt's dialog hands the chosen file to the model. */
    @Test
    public void viewsOpenAndTheFileDialogReachesTheModel() throws Exception {
        final String path = vws("");
        tif("a", 4, 3, 2, (x, y, t) -> 1);
        tif("b", 4, 3, 3, (x, y, t) -> 2);
        // Each entry gives a node name, a factory prefix and settings; none.vws is replaced
        // through the dialog.
        final String[][] nodes = {{"cat", "concatenatemovies.ConcatenateMovies", "in=a,b"},
            {"merge", "mergemovies.MergeMovies", "in=a+b"}, {"split", "splitmovie.SplitMovie", "in=merge.0,a+b"},
            {"txt", "vwstotxt.VwsToTxt", "INPUTFILE=none.vws"}};
        final StringBuilder flow = new StringBuilder("dialog txt\n");
        for (final String[] n : nodes) {
            whenShown("View 0 - " + n[0], w -> { }, null);
            flow.append(n[0] + " " + P + n[1] + "NodeFactory " + n[2] + "\nview " + n[0] + "\n");
        }
        whenShown("Dialog - txt", w -> find(w, JTextField.class, null).setText(path), "OK");
        final FlowRunner run = run(flow.toString());
        assertEquals(2, run.getOutput("cat", 0).getRowCount());
        assertEquals(2, run.getOutput("split", 0).getRowCount());
        // vws("") has no IMPULS line, so it gives one row fewer than the 11 above.
        assertEquals(10, run.getOutput("txt", 0).getRowCount());
    }

    /**
     * Two .log blocks, each stored at its "<end of info>" line. The metadata type reads back the acquisition date
     * (set by "UTC time:", then replaced by an ISO-8601 start time that follows it; a start time before it is passed
     * over), the plane count of the timing line and each plane's exposure time, whether the exposure line comes after
     * or before the timing line. Name, size (also of three numbers), location, time offsets and wavelength are only
     * written, so they are not checked here.
     */
    @Test
    public void metadataReaderStoresEachLogBlock() throws Exception {
        // Cell 3 has no "<end of info>" line.
        final String log = "[Cell 1]\nSize: 4x3 px slice(s) 2 fr\nStart time of experiment : 10:15:30 AM\nUTC time: 2026\n"
            + "timing [ms]: 0 1000\nExposure time [ms]: 50\n<end of info>\n[Cell 2]\nSize: 4x3x2 px slice(s) 2 fr\n"
            + "UTC time: 2026\nStart time of experiment : 2026-12-17T10:15:30\nExposure time [ms]: 60\n"
            + "timing [ms]: 0 1200 2400\n<end of info>\n[Cell 3]\n";
        final ReadMetaDataFromVWSLOGFiles reader = new ReadMetaDataFromVWSLOGFiles();
        reader.readMetadata(new File(tmp.getRoot(), file("exp.log", log)));
        final List<OMEXMLMetadata> blocks = reader.getMetadata();
        // Only the two blocks closed by "<end of info>" are kept.
        assertEquals(2, blocks.size());
        assertEquals("2026-01-01T00:00:00", blocks.get(0).getImageAcquisitionDate(0).getValue());
        assertEquals("2026-12-17T10:15:30", blocks.get(1).getImageAcquisitionDate(0).getValue());
        for (int b = 0; b < 2; b++) {
            // The timing values give the plane count: "0 1000" gives 2, and "0 1200 2400" gives 3.
            assertEquals(2 + b, blocks.get(b).getTiffDataPlaneCount(0, 0).getValue().intValue());
            for (int p = 0; p < 2 + b; p++) {
                // Every plane gets its block's exposure, 50 or 60 ms.
                assertEquals(50 + 10 * b, blocks.get(b).getPlaneExposureTime(0, p), 0);
            }
        }
    }
}
