/*
 * Runs the visualisation nodes (colour table, applying one, map overlay, component renaming, show
 * room) on small generated images and colour files, checking output tables and what their dialogs
 * and views do. whenShown registers a callback for a window title before run, since the windows
 * open during the run; the callback works on components found with find, then presses the named
 * button, or none when given null. assertColors, assertOverlay and assertRenamed hold checks
 * shared by several tests, while overlay and rename build their flows.
 */
package org.knime.neuro.vis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.locks.LockSupport;

import javax.swing.AbstractButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.Test;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.FlowRunner;
import org.knime.neuro.FlowTest;
import org.knime.neuro.vis.renamecomponents.RenameGUI;
import org.knime.neuro.vis.showroom.ZMapDisplayPanel;

public class VisTest extends FlowTest {

    private static final String P = "org.knime.neuro.vis.";

    private static final String COLORS = "colors " + P + "colortable.ColorTableNodeFactory loadctFromFile=false ";

    private static final String SHOW = "show " + P + "showroom.ShowRoomNodeFactory ";

    /**
     * rgb holds one red, green, blue triple per expected row: rgb.length / 3 rows, value i in row
     * i / 3, column i % 3, and row keys counting from 0 as the last key shows.
     */
    private static void assertColors(final BufferedDataTable t, final int... rgb) {
        assertEquals(rgb.length / 3, t.getRowCount());
        for (int i = 0; i < rgb.length; i++) {
            assertEquals(rgb[i], num(t, i / 3, i % 3), 0);
        }
        assertEquals(Integer.toString(t.getRowCount() - 1), row(t, t.getRowCount() - 1).getKey().toString());
    }

    @Test
    public void colorTableGradient() throws Exception {
        // Four colours from black to 0xFFFFFF step 255 / 3 = 85 per channel.
        assertColors(run(COLORS + "nrColors=4 startColor=0 endColor=16777215\n").getOutput("colors", 0),
            0, 0, 0, 85, 85, 85, 170, 170, 170, 255, 255, 255);
    }

    @Test
    public void colorTableFileGivesEveryLine() throws Exception {
        // The empty third line gives no row, so three colours come out, keyed 0, 1, 2.
        file("ct.txt", "255\t0\t0\n0\t255\t0\n\n0\t0\t255\n");
        assertColors(run("colors " + P + "colortable.ColorTableNodeFactory ctFileName=" + tmp.getRoot() + "/ct.txt\n")
            .getOutput("colors", 0), 255, 0, 0, 0, 255, 0, 0, 0, 255);
    }

    @Test
    public void colorTableDialogKeepsStartAndEnd() throws Exception {
        // Clicking end and start, then OK, must leave the settings as given: blue (255) first, red
        // (0xFF0000) last.
        whenShown("Dialog - colors", w -> {
            find(w, AbstractButton.class, "end").doClick();
            find(w, AbstractButton.class, "start").doClick();
        }, "OK");
        assertColors(run("dialog colors\n" + COLORS + "nrColors=2 startColor=255 endColor=16711680\n")
            .getOutput("colors", 0), 0, 0, 255, 255, 0, 0);
    }

    @Test
    public void checkedMistakes() throws Exception {
        file("ct.csv", "RowID,Red,Green,Blue\n0,0,0,0\n");
        // The show room given the colour file in both inputs finds no column to select.
        assertTrue(failure(SHOW + "in=ct.csv,ct.csv\n").contains("No column selected!"));
        assertTrue(failure("colors " + P + "colortable.ColorTableNodeFactory ctFileName=none.txt\n")
            .contains("none.txt"));
    }

    @Test
    public void applyColorTable() throws Exception {
        // Values 0..7 over x, y, t onto four grey levels: each level covers two consecutive
        // values, so x + 2y + 4t gets level 2t + y.
        tif("m.tif", 2, 2, 2, (x, y, t) -> x + 2 * y + 4 * t);
        final BufferedDataTable out = run(COLORS + "nrColors=4 startColor=0 endColor=16777215\n"
            + "apply " + P + "applycolortable.ApplyColorTableNodeFactory in=m.tif,colors.0\n").getOutput("apply", 0);
        assertEquals("m.tif", row(out, 0).getKey().toString());
        // The colours form a fourth dimension of size 3; the 24 checks cover 2 x 2 x 2 pixels in
        // each channel.
        assertEquals(4, img(out, 0, 0).numDimensions());
        assertEquals(3, img(out, 0, 0).dimension(3));
        final int[] grey = {0, 85, 170, 255};
        for (int i = 0; i < 24; i++) {
            final int x = i % 2, y = i / 2 % 2, t = i / 4 % 2, c = i / 8;
            assertEquals(grey[2 * t + y], px(out, 0, x, y, t, c), 0);
        }
    }

    /** The NODES.md map (labels a and b) over an image of 100s, masked with the given OUTLINES. */
    private BufferedDataTable overlay(final int a, final int b, final String outlines) throws Exception {
        // Label a fills x 2..4, label b x 6..8, both on rows 2..6; column 5 and everything else is
        // 0.
        tif("map.tif", 11, 9, 1, (x, y, t) -> y < 2 || y > 6 ? 0 : x >= 2 && x <= 4 ? a : x >= 6 && x <= 8 ? b : 0);
        tif("ones.tif", 11, 9, 1, (x, y, t) -> 1);
        // Colour 1 is grey 100, so the ones image becomes 100 in each channel.
        file("ct.csv", "RowID,Red,Green,Blue\n0,0,0,0\n1,100,100,100\n");
        return run("apply " + P + "applycolortable.ApplyColorTableNodeFactory in=ones.tif,ct.csv\n"
            + "overlay " + P + "overlaymap.OverlayMapNodeFactory in=map.tif,apply.0 OUTLINES=" + outlines + "\n")
            .getOutput("overlay", 0);
    }

    private static void assertOverlay(final BufferedDataTable out, final boolean outlines) {
        assertEquals("ones.tif", row(out, 0).getKey().toString());
        assertEquals("movies", out.getDataTableSpec().getColumnSpec(0).getName());
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 11; x++) {
                final boolean region = y >= 2 && y <= 6 && x != 5 && x >= 2 && x <= 8;
                final boolean border = !region && x >= 1 && x <= 9 && y >= 1 && y <= 7;
                // border is the one-pixel ring around the regions, including the gap column x = 5;
                // with OUTLINES only that ring and nothing else outside the regions turns 0,
                // without it all outside the regions is 0.
                final double v = region || (outlines && !border) ? 100 : 0;
                for (int c = 0; c < 3; c++) {
                    assertEquals(x + "," + y, v, px(out, 0, x, y, 0, c), 0);
                }
            }
        }
    }

    @Test
    public void overlayMap() throws Exception {
        assertOverlay(overlay(1, 2, "true"), true);
        assertOverlay(overlay(1, 2, "false"), false);
    }

    @Test
    public void overlayMapLabelsNotCountedFromOne() throws Exception {
        // Labels 10/20 and 128/255 must give the same picture as 1/2.
        assertOverlay(overlay(10, 20, "true"), true);
        assertOverlay(overlay(128, 255, "false"), false);
    }

    /** One region of 280 x 280 in a 300 x 300 map: inside it stays, its border and the background are 0. */
    @Test
    public void overlayMapLargeRegion() throws Exception {
        tif("map.tif", 300, 300, 1, (x, y, t) -> x >= 10 && x < 290 && y >= 10 && y < 290 ? 1 : 0);
        tif("ones.tif", 300, 300, 1, (x, y, t) -> 1);
        file("ct.csv", "RowID,Red,Green,Blue\n0,0,0,0\n1,100,100,100\n");
        final BufferedDataTable out = run("apply " + P + "applycolortable.ApplyColorTableNodeFactory in=ones.tif,ct.csv"
            + "\noverlay " + P + "overlaymap.OverlayMapNodeFactory in=map.tif,apply.0 OUTLINES=false\n")
            .getOutput("overlay", 0);
        // One check per channel: two edge pixels of the region are 100, the pixel left of it is 0.
        assertEquals(100, px(out, 0, 10, 10, 0, 0), 0);
        assertEquals(100, px(out, 0, 289, 150, 0, 1), 0);
        assertEquals(0, px(out, 0, 9, 150, 0, 2), 0);
    }

    private FlowRunner rename(final String dialog) throws Exception {
        // c1 is 1 at (0, 0) and (1, 0); c2 is 0.5 at (2, 0) and 0.9 at (1, 1).
        tif("c1.tif", 3, 2, 1, (x, y, t) -> y == 0 && x < 2 ? 1 : 0);
        tif("c2.tif", 3, 2, 1, (x, y, t) -> y == 0 ? (x == 2 ? .5f : 0) : (x == 1 ? .9f : 0));
        file("ct.csv", "RowID,Red,Green,Blue\n0,0,0,0\n1,255,0,0\n2,0,255,0\n");
        // Without a dialog the resize is passed as a setting; with one, the dialog sets it and the
        // flow opens the view.
        return run(dialog + "rename " + P + "renamecomponents.RenameComponentsNodeFactory in=c1.tif+c2.tif,ct.csv"
            + (dialog.isEmpty() ? " resize=20\n" : "\nview rename\n"));
    }

    private static void assertRenamed(final FlowRunner run, final String first, final String second, final int... map) {
        final BufferedDataTable comps = run.getOutput("rename", 0);
        final BufferedDataTable out = run.getOutput("rename", 1);
        assertEquals(first, row(comps, 0).getKey().toString());
        assertEquals(second, row(comps, 1).getKey().toString());
        assertEquals(1, px(comps, 0, 1, 0, 0), 0);
        assertEquals(.9, px(comps, 1, 1, 1, 0), 1e-6);
        assertEquals("1", row(out, 0).getKey().toString());
        assertEquals("test", out.getDataTableSpec().getColumnSpec(0).getName());
        // map lists the labelled image row by row: x = i % 3, y = i / 3.
        for (int i = 0; i < 6; i++) {
            assertEquals(map[i], px(out, 0, i % 3, i / 3, 0), 0);
        }
    }

    @Test
    public void renameComponentsOkWithoutEdits() throws Exception {
        whenShown("", w -> { }, "OK");
        // Each pixel takes the number of the component covering it: 1 on c1's pixels, 2 on c2's, 0
        // elsewhere.
        assertRenamed(rename(""), "1", "2", 1, 1, 2, 0, 2, 0);
    }

    /** The dialog sets resize 20, so the click at (25, 5) falls on pixel (1, 0), label 1, renamed to 2. */
    @Test
    public void renameComponentsSwapFromResizeOfTheDialog() throws Exception {
        whenShown("Dialog - rename", w -> {
            find(w, JSpinner.class, null).setValue(20);
            // Polls every 50 ms until the dialog is gone, then arms the handler for the relabel
            // window that opens later in the run; as a daemon the thread cannot keep the JVM
            // alive.
            final Thread t = new Thread(() -> {
                while (w.isShowing()) {
                    LockSupport.parkNanos(50_000_000);
                }
                whenShown("", relabel -> {
                    final RenameGUI gui = find(relabel, RenameGUI.class, null);
                    gui.dispatchEvent(new MouseEvent(gui, MouseEvent.MOUSE_CLICKED, 0, 0, 25, 5, 1, false,
                        MouseEvent.BUTTON1));
                    for (final Window popup : Window.getWindows()) {
                        // The popup with a rename button gets the number 2 and is confirmed, which
                        // swaps the labels that assertRenamed then checks.
                        if (popup.isShowing() && find(popup, AbstractButton.class, "rename") != null) {
                            find(popup, JTextField.class, null).setText("2");
                            find(popup, AbstractButton.class, "rename").doClick();
                        }
                    }
                }, "OK");
            });
            t.setDaemon(true);
            t.start();
        }, "OK");
        whenShown("View 0 - rename", w -> { }, null);
        assertRenamed(rename("dialog rename\n"), "2", "1", 2, 2, 1, 0, 1, 0);
    }

    /** Paints the shown slice of the view and returns the RGB of cell (0, 0) (value 1: red). */
    private static int cell(final ZMapDisplayPanel<?> panel) {
        final BufferedImage im = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        panel.paint(im.getGraphics());
        // Pixel (1, 1) lies in cell (0, 0); the alpha byte is masked off to compare plain RGB.
        return im.getRGB(1, 1) & 0xFFFFFF;
    }

    @Test
    public void showRoomView() throws Exception {
        // Cell (0, 0) of frame 0 holds 1, which ct.csv maps to red.
        tif("stim1.tif", 4, 3, 2, (x, y, t) -> (x + y + t + 1) % 4);
        file("ct.csv", "RowID,Red,Green,Blue\n0,0,0,0\n1,255,0,0\n2,0,255,0\n3,0,0,255\n");
        final Object[] seen = new Object[3];
        whenShown("View 0 - show", w -> {
            final ZMapDisplayPanel<?> panel = find(w, ZMapDisplayPanel.class, null);
            seen[0] = panel.getPreferredSize();
            seen[1] = find(w, JSlider.class, null).getMaximum();
            seen[2] = cell(panel);
        }, null);
        run(SHOW + "in=stim1.tif,ct.csv RESIZE=3 NUMBERS=true\nview show\n");
        // RESIZE=3 scales 4 x 3 to 12 x 9, and the test expects 30 more width and 25 more height;
        // the slider's maximum 1 is the last of two frames.
        assertEquals(new Dimension(12 + 30, 9 + 25), seen[0]);
        assertEquals(1, seen[1]);
        assertEquals(0xFF0000, seen[2]);
    }

    /** Rows A (1 frame of 1s) and B (frames of 2s and 3s): slider 1 shows B's frame 0, a right click at 2 clears B's frame 1. */
    @Test
    public void showRoomSliderAndDeleteFollowTheShownFrame() throws Exception {
        tif("a.tif", 4, 3, 1, (x, y, t) -> 1);
        tif("b.tif", 4, 3, 2, (x, y, t) -> 2 + t);
        file("ct.csv", "RowID,Red,Green,Blue\n0,0,0,0\n1,255,0,0\n2,0,255,0\n3,0,0,255\n");
        final int[] seen = new int[3];
        whenShown("View 0 - show", w -> {
            final ZMapDisplayPanel<?> panel = find(w, ZMapDisplayPanel.class, null);
            final JSlider slider = find(w, JSlider.class, null);
            // The slider counts the frames of all rows in turn: 0 is A's frame, 1 and 2 are B's
            // frames, values 2 (green) and 3 (blue).
            slider.setValue(1);
            seen[0] = cell(panel);
            slider.setValue(2);
            seen[1] = cell(panel);
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_DOWN_MASK, 1, 1,
                1, false, MouseEvent.BUTTON3));
            seen[2] = cell(panel);
        }, null);
        run(SHOW + "in=a.tif+b.tif,ct.csv\nview show\n");
        assertEquals(0x00FF00, seen[0]);
        assertEquals(0x0000FF, seen[1]);
        assertEquals(0, seen[2]);
    }

    /** Every view opens; OverlayMap's dialog hands "black background" to the model. */
    @Test
    public void dialogsAndViews() throws Exception {
        tif("ones.tif", 11, 9, 1, (x, y, t) -> 1);
        tif("map.tif", 11, 9, 1, (x, y, t) -> y < 2 || y > 6 ? 0 : x >= 2 && x <= 4 ? 1 : x >= 6 && x <= 8 ? 2 : 0);
        // Ticking black background must give the same output as OUTLINES=false.
        whenShown("Dialog - overlay", w -> find(w, AbstractButton.class, "black background").doClick(), "OK");
        for (final String node : new String[]{"apply", "overlay", "show"}) {
            whenShown("View 0 - " + node, w -> { }, null);
        }
        final FlowRunner run = run(COLORS + "nrColors=3 startColor=0 endColor=6579300\n"
            + "apply " + P + "applycolortable.ApplyColorTableNodeFactory in=ones.tif,colors.0\nview apply\n"
            + "dialog overlay\noverlay " + P + "overlaymap.OverlayMapNodeFactory in=map.tif,apply.0\nview overlay\n"
            + SHOW + "in=map.tif,colors.0\nview show\n");
        assertOverlay(run.getOutput("overlay", 0), false);
    }
}
