/*
 * Node model that blanks pixels of the image rows in the second input, guided by a region map read
 * from the first input. execute reads the map through ReadData as a float matrix. It passes that
 * matrix, the image table and the outline setting to OverlayMap, then wraps the container that
 * OverlayMap filled as the only output table. The one setting is a string that the dialog sets to
 * "true" (glomerulus outlines) or "false" (black background). Loading, saving and validating it
 * all go through the same settings model.
 */
package org.knime.neuro.vis.overlaymap;

import cern.colt.matrix.tfloat.FloatMatrix2D;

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
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * This is the model implementation of OverlayMap.
 * Template Node.
 * 
 * @param <T>
 */
public class OverlayMapNodeModel<T extends RealType<T>>
        extends NodeModel {
    
    // the logger instance
    private static final NodeLogger logger = NodeLogger
            .getLogger(OverlayMapNodeModel.class);
        
    /**
     * Key under which the outline choice is stored. The dialog's button group uses this key and
     * default too, so a change here applies to both.
     */
    static final String CFGKEY_OUTLINES = "OUTLINES";
    static final String DEFAULT_OUTLINES = "true";
   
    private final SettingsModelString outlines = new SettingsModelString(OverlayMapNodeModel.CFGKEY_OUTLINES, OverlayMapNodeModel.DEFAULT_OUTLINES);
    
  
    /**
     * Constructor for the node model.
     */
    protected OverlayMapNodeModel() {
        // Two inputs: port 0 holds the map read by ReadData and port 1 holds the images. One
        // output holds the processed images.
        super(2, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        ReadData<T> reader = new ReadData<T>(inData[0]);
        reader.getWidth();
        reader.getHeight();
        FloatMatrix2D map = reader.getMatrix();
        // OverlayMap does all its work in its constructor, including filling and closing its
        // container, so getContainer can be read right after.
        OverlayMap om = new OverlayMap<T>(exec,map, inData[1],outlines.getStringValue(), new ImgPlusCellFactory(exec));
        return new BufferedDataTable[]{exec.createBufferedDataTable(om.getContainer().getTable(), exec)};
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // No output spec is known before execution, so the single output spec is left null.
        return new DataTableSpec[1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        this.outlines.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        this.outlines.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {                
        this.outlines.validateSettings(settings);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
      //nothing
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        //nothing
    }
}
