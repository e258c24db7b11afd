/*
 * A node with one input and one output table, holding two settings: the maximum shift, which must
 * be at least 1 and defaults to 20, and the mode string that chooses image-wise or block-wise
 * alignment. The dialog edits both settings through the same keys. execute reads both settings,
 * hands the input table to AlignImages or AlignBlocks, and returns the tables that object builds.
 * The settings models carry the values through validation, loading and saving.
 */
package org.knime.neuro.preprocessing.stabiliser;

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
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * This is the model implementation of Stabiliser.
 * removes lateral movements in imaging data
 *
 */
public class StabiliserNodeModel<T extends RealType<T>> extends NodeModel {

    /**
     * the logger instance.
     */
    private static final NodeLogger logger = NodeLogger
            .getLogger(StabiliserNodeModel.class);


    /**
     * maximum shift allowed
     */
    static final String CFGKEY_MAXSHIFT = "MAXSHIFT";
    static final int DEFAULT_MAXSHIFT = 20;
    /**
     * These bounds match the dialog's model, so any value the dialog accepts also loads here.
     */
    private final SettingsModelIntegerBounded max_shift = new SettingsModelIntegerBounded(CFGKEY_MAXSHIFT, DEFAULT_MAXSHIFT, 1, Integer.MAX_VALUE);
    
    /** whether to align between images ("true") or between rows ("false") */
    static final String CFGKEY_IMAGEWISE = "IMAGEWISE";
    static final String DEFAULT_IMAGEWISE = "false";
    /**
     * This is stored as a string because the dialog's button group records the action command
     * "true" or "false".
     */
    private final SettingsModelString imagewise = new SettingsModelString(CFGKEY_IMAGEWISE, DEFAULT_IMAGEWISE);
    
    
    

    /**
     * Constructor for the node model.
     */
    protected StabiliserNodeModel() {
        // One input port and one output port.
        super(1, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    	int shift_range = this.max_shift.getIntValue();
    	// Only the exact string "true" selects image-wise alignment. Any other value, including
    	// the default "false", goes to block alignment.
    	if(this.imagewise.getStringValue().equals("true")) {
	    	AlignImages<T> align = new AlignImages<T>(inData[0], exec, shift_range);
	    	return align.getTable();
    	}else {
        	AlignBlocks<T> align = new AlignBlocks<T>(inData[0], exec, shift_range);
        	return align.getTable();
    	}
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
        // The single entry stays null, so no output spec is declared before execution.
        DataTableSpec[] outSpecs = new DataTableSpec[1]; 
        
        return outSpecs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	max_shift.saveSettingsTo(settings);
    	imagewise.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// Each model reads its own key. The framework calls validateSettings before this method,
    	// so both keys are present.
    	max_shift.loadSettingsFrom(settings);
    	imagewise.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	max_shift.validateSettings(settings);
    	imagewise.validateSettings(settings);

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
