package org.knime.neuro;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import net.imglib2.RandomAccess;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgs;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.real.FloatType;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowIterator;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.FlowRunner;
import org.knime.knip.base.data.img.ImgPlusValue;

/** Runs flows through FlowRunner on input files written to a temporary folder. */
public abstract class FlowTest {

    /** A pixel value as a function of its position. */
    public interface Pixels {
        float at(int x, int y, int t);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Fails a test whose flow waits on a window that no one answers. */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    /** The titles of the windows whenShown waits for that have not appeared yet. */
    private final List<String> waiting = new CopyOnWriteArrayList<>();

    /** A TILL protocol of two cells, 340 and 380 nm, with the stacks dbb1 and dbb2. */
    protected static final String VWS = "Cell1 Styles\nStart time of experiment : 10:15:30 AM\n"
        + "Monochromator wavelength [nm]: 340\nTime Code Information\n0 1000\nC:\\data\\dbb1.pst\n"
        + "Cell2 Styles\nStart time of experiment : 10:15:30 AM\n"
        + "Monochromator wavelength [nm]: 380\nTime Code Information\n0 1200\nC:\\data\\dbb2.pst\n";

    protected static final Pixels A = (x, y, t) -> 300 * (x - 1) + y + 10 * t;

    protected static final Pixels B = (x, y, t) -> x + 4 * y + 12 * t + 1;

    /** Writes a 4 x 3 x 2 TILL stack (signed 16-bit little-endian) and its .inf. */
    protected void pst(final String base, final Pixels p) throws IOException {
        final ByteBuffer b = ByteBuffer.allocate(2 * 4 * 3 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int t = 0; t < 2; t++) {
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 4; x++) {
                    b.putShort((short)p.at(x, y, t));
                }
            }
        }
        Files.write(new File(tmp.getRoot(), base + ".pst").toPath(), b.array());
        file(base + ".inf", "Width=4\nHeight=3\nFrames=2\n");
    }

    /** The .vws set: stacks dbb1 (A) and dbb2 (B) and exp.vws (VWS and the extra lines); returns its path. */
    protected String vws(final String extra) throws IOException {
        pst("dbb1", A);
        pst("dbb2", B);
        return new File(tmp.getRoot(), file("exp.vws", VWS + extra)).getPath();
    }

    /** Writes a text file into the temporary folder; returns its name. */
    protected String file(final String name, final String text) throws IOException {
        Files.writeString(new File(tmp.getRoot(), name).toPath(), text);
        return name;
    }

    /** Writes a w x h x f float TIFF into the temporary folder; returns its name. */
    protected String tif(final String name, final int w, final int h, final int f, final Pixels p)
        throws IOException {
        final Img<FloatType> img = ArrayImgs.floats(w, h, f);
        final RandomAccess<FloatType> ra = img.randomAccess();
        for (int t = 0; t < f; t++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    ra.setPosition(new int[]{x, y, t});
                    ra.get().set(p.at(x, y, t));
                }
            }
        }
        FlowRunner.writeTiff(img, new File(tmp.getRoot(), name));
        return name;
    }

    /** Runs the flow (its file names relative to the temporary folder). */
    protected FlowRunner run(final String flow) throws Exception {
        return shown(FlowRunner.run(new File(tmp.getRoot(), file("flow.txt", flow)), null, false));
    }

    /** The finished run; fails if a window that whenShown waits for never appeared. */
    protected FlowRunner shown(final FlowRunner run) {
        final List<String> missed = new ArrayList<>(waiting);
        waiting.clear();
        Assert.assertTrue("never shown: " + missed, missed.isEmpty());
        return run;
    }

    /** The message of the exception a failing flow ends with. */
    protected String failure(final String flow) {
        try {
            run(flow);
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("the flow did not fail");
    }

    protected static DataRow row(final BufferedDataTable table, final int index) {
        final RowIterator it = table.iterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }
        return it.next();
    }

    @SuppressWarnings("unchecked")
    protected static ImgPlus<? extends RealType<?>> img(final BufferedDataTable table, final int row, final int col) {
        return ((ImgPlusValue<?>)row(table, row).getCell(col)).getImgPlus();
    }

    /** The value at the position of the image in column 0 of the given row. */
    protected static double px(final BufferedDataTable table, final int row, final int... pos) {
        final RandomAccess<? extends RealType<?>> ra = img(table, row, 0).randomAccess();
        ra.setPosition(pos);
        return ra.get().getRealDouble();
    }

    protected static double num(final BufferedDataTable table, final int row, final int col) {
        return Double.parseDouble(row(table, row).getCell(col).toString());
    }

    /**
     * Waits in the background for a window with the given title, lets the action act on it, then presses its button
     * with the given text (none: the window is closed). The next run fails if the window has not appeared.
     */
    protected void whenShown(final String title, final WindowAction action, final String button) {
        waiting.add(title);
        final Thread t = new Thread(() -> {
            try {
                while (waiting.contains(title)) {
                    for (final Window w : Window.getWindows()) {
                        if (w.isShowing() && title.equals(title(w)) && waiting.remove(title)) {
                            Thread.sleep(300);
                            SwingUtilities.invokeAndWait(() -> {
                                action.act(w);
                                final AbstractButton b = button == null ? null : find(w, AbstractButton.class, button);
                                if (b != null) {
                                    b.doClick();
                                } else {
                                    w.dispose();
                                }
                            });
                            return;
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Something done on a shown window. */
    public interface WindowAction {
        void act(Window w);
    }

    private static String title(final Window w) {
        return w instanceof Dialog ? ((Dialog)w).getTitle() : w instanceof Frame ? ((Frame)w).getTitle() : null;
    }

    /** The first component of the given class under c (with the given text, for buttons). */
    protected static <C extends Component> C find(final Component c, final Class<C> cls, final String text) {
        if (cls.isInstance(c) && (text == null || !(c instanceof AbstractButton)
            || text.equals(((AbstractButton)c).getText()))) {
            return cls.cast(c);
        }
        if (c instanceof Container) {
            for (final Component child : ((Container)c).getComponents()) {
                final C found = find(child, cls, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
