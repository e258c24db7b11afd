/*
 * Stand-in for KNIME Image Processing (KNIP): reads image files into a table of one image column, a row per file
 * in the given order, keyed by the file's name. A TILL .pst file is read as raw signed 16-bit little-endian samples
 * (ShortType), its size taken from the Width=, Height=, Frames= lines of the .inf file beside it; any other file
 * through javax.imageio, its pages along the third axis (FloatType). Axes X, Y, Z. A file that cannot be read gives
 * no row and sets the error flag.
 */
package org.knime.knip.io.nodes.imgreader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.imglib2.Cursor;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.Axes;
import net.imglib2.meta.ImgPlus;
import net.imglib2.meta.axis.DefaultLinearAxis;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.integer.ShortType;
import net.imglib2.type.numeric.real.FloatType;

import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.data.container.DataContainer;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.knip.base.data.img.ImgPlusCellFactory;
import org.knime.knip.base.node.nodesettings.SettingsModelSubsetSelection;

public class ReadFileImgTable implements DataTable {

    private static final DataTableSpec SPEC =
        new DataTableSpec(new DataColumnSpecCreator("Image", ImgPlusCell.TYPE).createSpec());

    private final ExecutionContext m_exec;

    private final Iterable<String> m_files;

    private boolean m_error;

    /**
     * This stub keeps only exec and files and ignores every other argument, so the plane subset,
     * OME metadata, format check, full-path row key, file grouping, series selection and image
     * factory have no effect here, and each row key is the bare file name; the KNIP reader applies
     * these settings when it reads.
     */
    public ReadFileImgTable(final ExecutionContext exec, final Iterable<String> files, final long numFiles,
        final SettingsModelSubsetSelection sel, final boolean readOMEMetadata, final boolean checkFileFormat,
        final boolean completePathRowKey, final boolean isGroupFiles, final int seriesSelection,
        final ArrayImgFactory<?> imgFactory) {
        m_exec = exec;
        m_files = files;
    }

    @Override
    public DataTableSpec getDataTableSpec() {
        return SPEC;
    }

    @Override
    @SuppressWarnings("unchecked")
    public RowIterator iterator() {
        final DataContainer rows = new DataContainer(SPEC);
        final ImgPlusCellFactory factory = new ImgPlusCellFactory(m_exec);
        for (final String name : m_files) {
            final File file = new File(name);
            try {
                rows.addRowToTable(new DefaultRow(file.getName(), factory.createCell(read(file))));
            } catch (IOException | RuntimeException e) {
                System.err.println("Cannot read " + name + ": " + e.getMessage());
                m_error = true;
            }
        }
        return rows.getTable().iterator();
    }

    public boolean hasAnErrorOccured() {
        return m_error;
    }

    @SuppressWarnings("rawtypes")
    private static ImgPlus read(final File file) throws IOException {
        if (file.getName().toLowerCase().endsWith(".pst")) {
            return readPst(file);
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            final Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                throw new IOException("no reader for this format");
            }
            final ImageReader reader = readers.next();
            reader.setInput(in);
            final int pages = reader.getNumImages(true);
            final int w = reader.getWidth(0);
            final int h = reader.getHeight(0);
            final Img<FloatType> img = new ArrayImgFactory<>(new FloatType()).create(w, h, pages);
            final Cursor<FloatType> c = img.localizingCursor();
            final int[] pos = new int[3];
            final java.awt.image.Raster[] rasters = new java.awt.image.Raster[pages];
            for (int p = 0; p < pages; p++) {
                rasters[p] = reader.read(p).getRaster();
            }
            while (c.hasNext()) {
                c.fwd();
                c.localize(pos);
                c.get().set(rasters[pos[2]].getSampleFloat(pos[0], pos[1], 0));
            }
            return withAxes(img);
        }
    }

    private static ImgPlus<ShortType> readPst(final File file) throws IOException {
        final File inf = new File(file.getParent(), file.getName().replaceAll("(?i)\\.pst$", ".inf"));
        final byte[] data = Files.readAllBytes(file.toPath());
        int w = -1;
        int h = -1;
        int frames = -1;
        for (final String line : Files.readAllLines(inf.toPath())) {
            final String l = line.trim().toLowerCase();
            if (l.matches("width=\\d+")) {
                w = Integer.parseInt(l.substring(6));
            } else if (l.matches("height=\\d+")) {
                h = Integer.parseInt(l.substring(7));
            } else if (l.matches("frames=\\d+")) {
                frames = Integer.parseInt(l.substring(7));
            }
        }
        if (w <= 0 || h <= 0) {
            throw new IOException("no Width= and Height= in " + inf);
        }
        if (frames < 0) {
            frames = data.length / (2 * w * h);
        }
        if (data.length < 2L * w * h * frames) {
            throw new IOException("file shorter than " + w + "x" + h + "x" + frames + " samples");
        }
        final ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        final Img<ShortType> img = new ArrayImgFactory<>(new ShortType()).create(w, h, frames);
        final Cursor<ShortType> c = img.localizingCursor();
        final int[] pos = new int[3];
        while (c.hasNext()) {
            c.fwd();
            c.localize(pos);
            c.get().set(buf.getShort(2 * (pos[0] + w * (pos[1] + h * pos[2]))));
        }
        return withAxes(img);
    }

    private static <T extends RealType<T>> ImgPlus<T> withAxes(final Img<T> img) {
        final ImgPlus<T> res = new ImgPlus<>(img);
        res.setAxis(new DefaultLinearAxis(Axes.X), 0);
        res.setAxis(new DefaultLinearAxis(Axes.Y), 1);
        res.setAxis(new DefaultLinearAxis(Axes.Z), 2);
        return res;
    }
}
