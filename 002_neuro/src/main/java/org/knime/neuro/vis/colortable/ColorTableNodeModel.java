package org.knime.neuro.vis.colortable;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.DataContainer;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.IntCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * This is the model implementation of ColorTable.
 * 
 */
public class ColorTableNodeModel extends NodeModel {

    /** The logger */
    private static final NodeLogger logger = NodeLogger.getLogger(ColorTableNodeModel.class);

    // config keys
    /** Configuration key of number of colors. */
    static final String CFGKEY_NCOLORS = "nrColors";

    /** Configuration key for generating or loading the color table. */
    static final String CFGKEY_LOADCOLORTABLE = "loadctFromFile";

    /** Configuration key for the color table name. */
    static final String CFGKEY_COLORTABLE = "ctFileName";

    /** Configuration key for the start color. */
    static final String CFGKEY_STARTCOLOR = "startColor";

    /** Configuration key for the end color. */
    static final String CFGKEY_ENDCOLOR = "endColor";

    /** Default value for the starting color. */
    static final int DEFAULT_STARTCOLOR = 0;

    /** Default value for the end color. */
    static final int DEFAULT_ENDCOLOR = 0;

    /** Default value for the number of colors */
    static final int DEFAULT_NCOLORS = 4096;

    /** Flag for loading or generating the colortable */
    static final boolean DEFAULT_LOADCOLORTABLE = true;

    // config values
    private final SettingsModelIntegerBounded startCInt = new SettingsModelIntegerBounded(CFGKEY_STARTCOLOR,
            DEFAULT_STARTCOLOR, Integer.MIN_VALUE, Integer.MAX_VALUE);

    private final SettingsModelIntegerBounded endCInt = new SettingsModelIntegerBounded(CFGKEY_ENDCOLOR,
            DEFAULT_ENDCOLOR, Integer.MIN_VALUE, Integer.MAX_VALUE);

    /**
     * Validation rejects fewer than 2 colours. The start and end bounds are the full int range
     * because they hold packed RGB values, not counts.
     */
    private final SettingsModelIntegerBounded nrColors = new SettingsModelIntegerBounded(CFGKEY_NCOLORS,
            DEFAULT_NCOLORS, 2, Integer.MAX_VALUE);

    private final SettingsModelBoolean loadColorTableFromFile = new SettingsModelBoolean(CFGKEY_LOADCOLORTABLE,
            DEFAULT_LOADCOLORTABLE);

    private final SettingsModelString ctFileName = new SettingsModelString(CFGKEY_COLORTABLE, "");

    /**
     * Constructor for the node model.
     */
    protected ColorTableNodeModel() {
        // 0 input nodes
        super(0, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
            throws Exception {

        // create colspec
        logger.info("ColorTableNodeModel -  create ColSpec");
        // Three int columns, one per channel. Alpha is never written, so a loaded or generated
        // alpha value is dropped.
        DataColumnSpec[] allColSpecs = new DataColumnSpec[3];
        allColSpecs[0] = new DataColumnSpecCreator("Red", IntCell.TYPE).createSpec();
        allColSpecs[1] = new DataColumnSpecCreator("Green", IntCell.TYPE).createSpec();
        allColSpecs[2] = new DataColumnSpecCreator("Blue", IntCell.TYPE).createSpec();

        DataContainer container = new DataContainer(new DataTableSpec(allColSpecs));

        // load the color table from file or generate a gradient
        ColorTable ct = new ColorTable();

        // Only one source is used. When loading, the start colour, end colour and count are
        // ignored. When generating, the file name is ignored.
        if (loadColorTableFromFile.getBooleanValue()) {
            ct.readColorTableFromFile(ctFileName.getStringValue());
        } else {
            // Start and end are packed 0xRRGGBB ints, and intToColor ignores the top byte.
            ct.generateOwnGradientColorTable(intToColor(startCInt.getIntValue()), intToColor(endCInt.getIntValue()),
                    nrColors.getIntValue());
        }

        // create colortable
        logger.info("ColorTableNodeModel - Create color table");

        DataCell[] cells = null;
        // Row keys are the zero-based position as text ("0", "1", ...), which keeps them unique in
        // list order.
        int index = 0;
        for (Color color : ct.getColorTableAsList()) {
            // A file line that holds no colour, such as an empty one, leaves a null entry and gives
            // no row.
            if (color == null) {
                continue;
            }
            cells = new DataCell[3];
            cells[0] = new IntCell(color.getRed());
            cells[1] = new IntCell(color.getGreen());
            cells[2] = new IntCell(color.getBlue());
            container.addRowToTable(new DefaultRow(new RowKey(Integer.toString(index++)), cells));
        }
        // The container must be closed before getTable is called.
        container.close();

        return new BufferedDataTable[] { exec.createBufferedDataTable(container.getTable(), exec) };

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // this is intentionally empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // The single entry is left null, so no output spec is announced before execute runs.
        return new DataTableSpec[1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Save, load and validate must cover the same five models. A setting added to one of them
        // must be added to all three.
        nrColors.saveSettingsTo(settings);
        loadColorTableFromFile.saveSettingsTo(settings);
        ctFileName.saveSettingsTo(settings);
        endCInt.saveSettingsTo(settings);
        startCInt.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        nrColors.loadSettingsFrom(settings);
        loadColorTableFromFile.loadSettingsFrom(settings);
        ctFileName.loadSettingsFrom(settings);
        endCInt.loadSettingsFrom(settings);
        startCInt.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        nrColors.validateSettings(settings);
        loadColorTableFromFile.validateSettings(settings);
        ctFileName.validateSettings(settings);
        endCInt.validateSettings(settings);
        startCInt.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // this is intentionally empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // this is intentionally empty
    }

    /**
     * Unpacks 0xRRGGBB and drops the top byte. For example, 0x336699 gives red 51, green 102 and
     * blue 153. Negative ints work the same way because only the masked bits are read.
     */
    private Color intToColor(final int color) {
        int red = (color & 0xFF0000) >>> 16;
        int green = (color & 0x00FF00) >>> 8;
        int blue = color & 0x0000FF;

        return new Color(red, green, blue);
    }
}
