package org.knime.neuro.misc.imagetotable;

import java.io.File;
import java.io.IOException;

import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

/**
 * This is the model implementation of ImageToTable. Converts pixel values of a
 * series of 3D images into a 2D table, assuming that consecutive frames of a
 * movie each are stored as a 3D image (X,Y,Frames)
 * 
 *
 */
public class ImageToTableNodeModel<T extends RealType<T>> extends NodeModel {

    private static final NodeLogger logger = NodeLogger
            .getLogger(ImageToTableNodeModel.class);

    /** the settings key which is used to retrieve and store the settings (from
     * the dialog or from a settings file)    (package visibility to be usable
     * from the dialog). */
    static final String CFGKEY_COUNT = "Count";

    /** initial default count value. */
    static final int DEFAULT_COUNT = 100;



    /**
     * Constructor for the node model.
     */
    protected ImageToTableNodeModel() {
    	// One input table holding the images in its first column, and one output table.
    	super(1, 1);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
		// Reads every row into one matrix with a row per pixel (width * height) and a column per
		// frame, across all input images.
		ReadData<T> reader = new ReadData<T>(inData[0]);
		// Writes one table row per image line per frame, so the output has height * frames rows.
		TableWriter writer = new TableWriter(exec, reader.getMatrix(), 
				reader.getWidth(), reader.getHeight(), reader.getFrames());
		BufferedDataTable out = writer.getTable();

        return new BufferedDataTable[]{out};
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // The output columns depend on the image width and frame count, which are only known once
        // the data is read, so no spec is given here.
        return new DataTableSpec[]{null};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }

}
