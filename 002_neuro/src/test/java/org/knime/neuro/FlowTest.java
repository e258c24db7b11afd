package org.knime.neuro;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import net.imglib2.RandomAccess;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgs;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.real.FloatType;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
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
        return FlowRunner.run(new File(tmp.getRoot(), file("flow.txt", flow)), null, false);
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
     * Waits in the background for a window whose title contains the given text, lets the action act on it, then
     * presses its button with the given text (none: the window is closed).
     */
    protected static void whenShown(final String title, final WindowAction action, final String button) {
        final Thread t = new Thread(() -> {
            try {
                for (int i = 0; i < 600; i++) {
                    for (final Window w : Window.getWindows()) {
                        if (w.isShowing() && String.valueOf(title(w)).contains(title)) {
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
        return w instanceof Dialog ? ((Dialog)w).getTitle() : w instanceof Frame ? ((Frame)w).getTitle() : "";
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
