/*
 * Stand-in for the KNIME Analytics Platform's start: runs a small workflow, one node a line, in file order.
 *   NAME FACTORYCLASS [in=SRC,SRC...] [KEY=VALUE ...]   a node; SRC is NAME.PORT of an earlier node, a .csv table
 *                                                       or image files joined by '+' (TIFF, PNG, .pst)
 *   dialog NAME                                         (before NAME's line) opens NAME's dialog
 *   view NAME                                           (after NAME's line) opens NAME's views
 * Blank lines and '#' lines are skipped; a value with spaces is written in double quotes.
 * Usage: FlowRunner FLOWFILE [OUTDIR]
 */
package org.knime.core.node;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.awt.color.ColorSpace;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.imglib2.Cursor;
import net.imglib2.RandomAccessibleInterval;
import net.imglib2.type.numeric.RealType;
import net.imglib2.view.Views;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowIterator;
import org.knime.core.data.container.DataContainer;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;
import org.knime.knip.base.data.img.ImgPlusValue;
import org.knime.knip.base.node.nodesettings.SettingsModelSubsetSelection;
import org.knime.knip.io.nodes.imgreader.ReadFileImgTable;

public final class FlowRunner {

    private final Map<String, BufferedDataTable[]> m_outputs = new LinkedHashMap<>();

    private final Map<String, String> m_warnings = new LinkedHashMap<>();

    private final List<Window> m_views = new ArrayList<>();

    private FlowRunner() {
    }

    public static void main(final String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: FlowRunner FLOWFILE [OUTDIR]");
            System.exit(2);
        }
        try {
            run(new File(args[0]), args.length > 1 ? new File(args[1]) : null, true);
        } catch (Exception e) {
            System.err.println("ERROR: " + e.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Runs the flow file, writing its tables to outDir (if not null) and printing them (if print); returns the run
     * with every node's output tables and warnings. A failing node ends the run with an exception that tells which
     * node failed and why.
     */
    public static FlowRunner run(final File flow, final File outDir, final boolean print) throws Exception {
        final FlowRunner runner = new FlowRunner();
        final Set<String> dialogs = new HashSet<>();
        final Map<String, NodeFactory<NodeModel>> factories = new LinkedHashMap<>();
        final Map<String, NodeModel> models = new LinkedHashMap<>();
        final File dir = flow.getAbsoluteFile().getParentFile();
        // Nodes run one after another in file order, each as soon as its line is read; KNIME
        // schedules nodes by their connections and can run independent branches at the same time.
        for (final String line : Files.readAllLines(flow.toPath())) {
            final List<String> tokens = tokens(line);
            if (tokens.isEmpty() || tokens.get(0).startsWith("#")) {
                continue;
            }
            if (tokens.get(0).equals("dialog")) {
                dialogs.add(tokens.get(1));
            } else if (tokens.get(0).equals("view")) {
                final String name = tokens.get(1);
                runner.openViews(name, factories.get(name), models.get(name));
            } else {
                final String name = tokens.get(0);
                @SuppressWarnings("unchecked")
                final NodeFactory<NodeModel> factory =
                    (NodeFactory<NodeModel>)Class.forName(tokens.get(1)).getDeclaredConstructor().newInstance();
                final NodeModel model = factory.createNodeModel();
                factories.put(name, factory);
                models.put(name, model);
                try {
                    runner.runNode(name, factory, model, tokens.subList(2, tokens.size()), dir,
                        dialogs.contains(name));
                } catch (Exception e) {
                    // The first failing node ends the whole run here; in KNIME only that node and
                    // the nodes downstream of it fail, while unrelated branches still execute.
                    throw new Exception("Node " + name + " failed: " + e, e);
                }
                final BufferedDataTable[] out = runner.m_outputs.get(name);
                for (int p = 0; out != null && p < out.length; p++) {
                    if (print) {
                        print(name + "." + p, out[p]);
                    }
                    if (outDir != null && out[p] != null) {
                        write(out[p], outDir, name + "." + p);
                    }
                }
            }
        }
        runner.awaitViews();
        return runner;
    }

    /** The table at the given output port of the named node. */
    public BufferedDataTable getOutput(final String node, final int port) {
        return m_outputs.get(node)[port];
    }

    /** The last warning the named node set, or null. */
    public String getWarning(final String node) {
        return m_warnings.get(node);
    }

    private void runNode(final String name, final NodeFactory<NodeModel> factory, final NodeModel model,
        final List<String> args, final File dir, final boolean dialog) throws Exception {
        final NodeSettings settings = new NodeSettings();
        model.saveSettingsTo(settings);
        final List<BufferedDataTable> inputs = new ArrayList<>();
        final ExecutionContext exec = new ExecutionContext();
        for (final String arg : args) {
            final int eq = arg.indexOf('=');
            if (eq < 0) {
                throw new Exception("Not KEY=VALUE: " + arg);
            }
            final String key = arg.substring(0, eq);
            final String value = arg.substring(eq + 1);
            if (key.equals("in")) {
                for (final String src : value.split(",")) {
                    inputs.add(input(src, dir, exec));
                }
            } else {
                settings.put(key, parse(settings.get(key), value));
            }
        }
        // Every input port must be filled here; KNIME also lets optional input ports stay
        // unconnected.
        if (inputs.size() != model.m_nrIn) {
            throw new Exception("needs " + model.m_nrIn + " input(s), has " + inputs.size());
        }
        model.validateSettings(settings);
        model.loadValidatedSettingsFrom(settings);
        final DataTableSpec[] specs = new DataTableSpec[inputs.size()];
        for (int i = 0; i < specs.length; i++) {
            specs[i] = inputs.get(i).getDataTableSpec();
        }
        if (dialog) {
            showDialog(name, factory.createNodeDialogPane(), model, settings, specs);
        }
        model.configure(specs);
        final BufferedDataTable[] out = model.execute(inputs.toArray(new BufferedDataTable[0]), exec);
        m_outputs.put(name, out);
        if (model.m_warning != null) {
            m_warnings.put(name, model.m_warning);
            System.err.println("WARNING " + name + ": " + model.m_warning);
        }
    }

    private BufferedDataTable input(final String src, final File dir, final ExecutionContext exec) throws Exception {
        final Matcher port = Pattern.compile("(.+)\\.(\\d+)").matcher(src);
        if (port.matches() && m_outputs.containsKey(port.group(1))) {
            return m_outputs.get(port.group(1))[Integer.parseInt(port.group(2))];
        }
        // A .csv file or a set of image files feeds a node directly here, where KNIME needs a
        // reader node in the workflow to make the table first.
        if (src.toLowerCase().endsWith(".csv")) {
            return readCsv(resolve(src, dir), exec);
        }
        final List<String> files = new ArrayList<>();
        for (final String f : src.split("\\+")) {
            files.add(resolve(f, dir).getPath());
        }
        final ReadFileImgTable images = new ReadFileImgTable(exec, files, files.size(),
            new SettingsModelSubsetSelection("images"), false, true, false, true, -1, null);
        final BufferedDataTable table = exec.createBufferedDataTable(images, exec);
        if (images.hasAnErrorOccured()) {
            throw new IOException("Cannot read " + src);
        }
        return table;
    }

    private static File resolve(final String name, final File dir) {
        final File f = new File(name);
        return f.isAbsolute() ? f : new File(dir, name);
    }

    private static Object parse(final Object old, final String value) {
        if (old instanceof Integer) {
            return Integer.parseInt(value);
        } else if (old instanceof Double) {
            return Double.parseDouble(value);
        } else if (old instanceof Boolean) {
            return Boolean.parseBoolean(value);
        } else if (old instanceof String[]) {
            return value.split(",");
        }
        return value;
    }

    private static List<String> tokens(final String line) {
        final List<String> tokens = new ArrayList<>();
        final Matcher m = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+").matcher(line.trim());
        while (m.find()) {
            tokens.add(m.group().replace("\"", ""));
        }
        return tokens;
    }

    /** A table from a .csv file: header = column names, first column = row key. */
    private static BufferedDataTable readCsv(final File file, final ExecutionContext exec) throws Exception {
        final List<String> lines = Files.readAllLines(file.toPath());
        // Fields are split at every comma with no quoting or escaping, unlike KNIME's CSV reader,
        // so a quoted value that holds a comma becomes two fields.
        final String[] header = lines.get(0).split(",", -1);
        final List<String[]> rows = new ArrayList<>();
        for (final String l : lines.subList(1, lines.size())) {
            if (!l.isBlank()) {
                rows.add(l.split(",", -1));
            }
        }
        final DataColumnSpec[] cols = new DataColumnSpec[header.length - 1];
        for (int c = 1; c < header.length; c++) {
            DataType type = IntCell.TYPE;
            for (final String[] r : rows) {
                if (type == IntCell.TYPE && !r[c].trim().matches("-?\\d+")) {
                    type = DoubleCell.TYPE;
                }
                if (type == DoubleCell.TYPE && !isNumber(r[c])) {
                    type = StringCell.TYPE;
                }
            }
            cols[c - 1] = new DataColumnSpecCreator(header[c], type).createSpec();
        }
        final DataContainer container = new DataContainer(new DataTableSpec(cols));
        for (final String[] r : rows) {
            final DataCell[] cells = new DataCell[cols.length];
            for (int c = 0; c < cells.length; c++) {
                final String v = r[c + 1].trim();
                final DataType type = cols[c].getType();
                cells[c] = type == IntCell.TYPE ? new IntCell(Integer.parseInt(v))
                    : type == DoubleCell.TYPE ? new DoubleCell(Double.parseDouble(v)) : new StringCell(r[c + 1]);
            }
            container.addRowToTable(new DefaultRow(r[0], cells));
        }
        container.close();
        return exec.createBufferedDataTable(container.getTable(), exec);
    }

    private static boolean isNumber(final String s) {
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void print(final String title, final BufferedDataTable table) {
        System.out.println("== " + title + " (" + (table == null ? "none" : table.getRowCount() + " rows") + ")");
        if (table == null) {
            return;
        }
        final DataTableSpec spec = table.getDataTableSpec();
        final StringBuilder head = new StringBuilder("RowID");
        for (int c = 0; c < spec.getNumColumns(); c++) {
            head.append('\t').append(spec.getColumnSpec(c).getName());
        }
        System.out.println(head);
        for (final RowIterator it = table.iterator(); it.hasNext();) {
            final DataRow row = it.next();
            final StringBuilder line = new StringBuilder(row.getKey().toString());
            for (int c = 0; c < spec.getNumColumns(); c++) {
                line.append('\t').append(row.getCell(c));
            }
            System.out.println(line);
        }
    }

    /** Writes NAME.PORT.csv and each image cell as NAME.PORT.ROW.COL.tif. */
    private static void write(final BufferedDataTable table, final File outDir, final String name)
        throws IOException {
        outDir.mkdirs();
        final DataTableSpec spec = table.getDataTableSpec();
        try (PrintWriter out = new PrintWriter(new File(outDir, name + ".csv"))) {
            final StringBuilder head = new StringBuilder("RowID");
            for (int c = 0; c < spec.getNumColumns(); c++) {
                head.append(',').append(spec.getColumnSpec(c).getName());
            }
            out.println(head);
            int r = 0;
            for (final RowIterator it = table.iterator(); it.hasNext(); r++) {
                final DataRow row = it.next();
                final StringBuilder line = new StringBuilder(row.getKey().toString());
                for (int c = 0; c < spec.getNumColumns(); c++) {
                    final DataCell cell = row.getCell(c);
                    if (cell instanceof ImgPlusValue) {
                        final String tif = name + "." + r + "." + c + ".tif";
                        writeTiff(((ImgPlusValue<?>)cell).getImgPlus(), new File(outDir, tif));
                        line.append(',').append(tif);
                    } else {
                        line.append(',').append(cell);
                    }
                }
                out.println(line);
            }
        }
    }

    /** Writes an image as a 32-bit float TIFF, one page per plane beyond X and Y. */
    public static void writeTiff(final RandomAccessibleInterval<? extends RealType<?>> img, final File file)
        throws IOException {
        final int w = (int)img.dimension(0);
        final int h = img.numDimensions() > 1 ? (int)img.dimension(1) : 1;
        final int pages = (int)(Views.iterable(img).size() / ((long)w * h));
        final ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false,
            false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_FLOAT);
        final WritableRaster[] rasters = new WritableRaster[pages];
        for (int p = 0; p < pages; p++) {
            rasters[p] = cm.createCompatibleWritableRaster(w, h);
        }
        final Cursor<? extends RealType<?>> c = Views.flatIterable(img).localizingCursor();
        for (long i = 0; c.hasNext(); i++) {
            c.fwd();
            rasters[(int)(i / ((long)w * h))].setSample(c.getIntPosition(0),
                img.numDimensions() > 1 ? c.getIntPosition(1) : 0, 0, c.get().getRealFloat());
        }
        final ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (final WritableRaster raster : rasters) {
                writer.writeToSequence(new IIOImage(new BufferedImage(cm, raster, false, null), null, null), null);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
    }

    /** Shows the dialog with the node's settings; OK hands the dialog's settings to the model. */
    private static void showDialog(final String name, final NodeDialogPane pane, final NodeModel model,
        final NodeSettings settings, final DataTableSpec[] specs) throws Exception {
        final boolean[] ok = new boolean[1];
        final JDialog dialog = new JDialog((JFrame)null, "Dialog - " + name, true);
        SwingUtilities.invokeAndWait(() -> {
            pane.loadSettingsFrom(settings, specs);
            final JPanel buttons = new JPanel();
            final JButton okButton = new JButton("OK");
            // Only OK and Cancel are offered; KNIME's node dialog also has an Apply button.
            okButton.addActionListener(e -> {
                ok[0] = true;
                dialog.dispose();
            });
            final JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> dialog.dispose());
            buttons.add(okButton);
            buttons.add(cancel);
            dialog.getContentPane().add(pane.m_tabs, BorderLayout.CENTER);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
            dialog.pack();
        });
        dialog.setVisible(true);
        if (ok[0]) {
            final NodeSettings fromDialog = new NodeSettings();
            model.saveSettingsTo(fromDialog);
            pane.saveSettingsTo(fromDialog);
            // Settings the model rejects throw here after the dialog has already closed, whereas
            // KNIME reports the error while the dialog is still open.
            model.validateSettings(fromDialog);
            model.loadValidatedSettingsFrom(fromDialog);
        }
    }

    /** Opens each view of the node in a window: onOpen before showing, onClose after closing. */
    private void openViews(final String name, final NodeFactory<NodeModel> factory, final NodeModel model)
        throws Exception {
        for (int i = 0; i < factory.getNrNodeViews(); i++) {
            final NodeView<NodeModel> view = factory.createNodeView(i, model);
            final int index = i;
            SwingUtilities.invokeAndWait(() -> {
                view.modelChanged();
                view.onOpen();
                final JFrame frame = new JFrame("View " + index + " - " + name);
                frame.getContentPane().add(view.m_component != null ? view.m_component : new JLabel(name));
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(final WindowEvent e) {
                        view.onClose();
                    }
                });
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.pack();
                frame.setVisible(true);
                m_views.add(frame);
            });
        }
    }

    /** Returns when every view window is closed. */
    private void awaitViews() throws InterruptedException {
        final CountDownLatch closed = new CountDownLatch(m_views.size());
        for (final Window w : m_views) {
            w.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(final WindowEvent e) {
                    closed.countDown();
                }
            });
            if (!w.isDisplayable()) {
                closed.countDown();
            }
        }
        closed.await();
    }
}
