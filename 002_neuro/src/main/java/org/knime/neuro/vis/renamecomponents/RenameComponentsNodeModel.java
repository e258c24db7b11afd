/*
 * Lets a user interactively relabel segmented image components, then returns the result as image
 * tables. `execute` reads a label/pixel matrix and its dimensions from the first input table and
 * one RGB colour per row from the second. It hands both, scaled by the bounded resize setting, to
 * a `DisplayFrame`. After `showDialog` returns, the frame's `V` matrix and name list become the
 * first output (one image per `V` column). Its edited map becomes the second output as a single
 * image. The resize setting is the only persisted state, and it moves through the usual validate,
 * load and save calls.
 */
package org.knime.neuro.vis.renamecomponents;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.tint.IntMatrix2D;

import java.awt.Color;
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
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * Node model of the "RenameComponentsNode" node.
 *
 */
public class RenameComponentsNodeModel<T extends RealType<T>> extends NodeModel {
    
    // the logger instance
    private static final NodeLogger logger = NodeLogger
            .getLogger(RenameComponentsNodeModel.class);
        
    /**
     * the settings key which is used to retrieve and 
     * store the settings (from the dialog or from a settings file)    
     * (package visibility to be usable from the dialog).
     */
	final static String CFGKEY_RESIZE = "resize";

    /** initial default resize value. */
    final static int DEFAULT_RESIZE = 3;

    // the resize factor filled from the dialog and used in the models
    // execution method.
    private final SettingsModelIntegerBounded resize =
        new SettingsModelIntegerBounded(CFGKEY_RESIZE, DEFAULT_RESIZE,
                    1, 20);
    
    /**
     * Constructor for the node model.
     */
    protected RenameComponentsNodeModel() {
        // Two input ports (data matrix, colour table) and two output ports (multiple images,
        // single relabelled map).
        super(2, 2);
        

    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
	@Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    	/**
    	 * Seperate images and watershed_cluster_mask and display gui
    	 */
    	ReadData<T> reader = new ReadData<T>(inData[0]);
    	DoubleMatrix2D matrix = reader.getMatrix();
        int width = reader.getWidth();
    	int height = reader.getHeight();
    	reader.getFrames();
    	
    	
    	// The second input supplies the palette; row i of its matrix becomes the colour for label
    	// value i.
    	ReadTable tableReader = new ReadTable(inData[1]);
    	IntMatrix2D colors = tableReader.get_matrix();
    	// Array length equals the number of colour rows, so valid label indices run from 0 to
    	// rows-1.
    	Color[] colortable = new Color[colors.rows()];
    	for (int i = 0; i < colortable.length; i++){
    		// Columns 0, 1 and 2 are read as red, green and blue; `java.awt.Color` rejects any
    		// component outside 0..255 with an `IllegalArgumentException`, which aborts execution.
    		colortable[i] = new Color (colors.getQuick(i, 0), colors.getQuick(i, 1), colors.getQuick(i, 2));   		
    	}
    	
    	
    	// The resize value, bounded 1..20 by the settings model, is the number of screen pixels
    	// per image pixel in the display.
    	DisplayFrame df = new DisplayFrame(matrix, width, height, resize.getIntValue(),colortable,reader.getRownames());
    	
    	df.showDialog();
    	
    	// Read only after `showDialog`, so the returned matrix reflects the user's edits.
    	DoubleMatrix2D V = df.get_V();
    	
    	ImgPlusCellFactory imgCellFac = new ImgPlusCellFactory(exec);
    	
    	// `V.columns()` sets how many images are written, each `width` by `height`, labelled from
    	// the edited name list.
    	MatrixToMultipleImages<T> matrixWriter = new MatrixToMultipleImages<T>(exec, V, width, height, V.columns(),df.get_names_list(), imgCellFac);
    	// The edited label map is written as a single image of the same width and height.
    	MatrixToImage<T> imageWriter = new MatrixToImage<T>(exec, df.get_map(), width, height, 1, imgCellFac);

        // Each writer's container becomes a buffered table, giving one table per output port in
        // the same order as the writers.
        return new BufferedDataTable[]{
                exec.createBufferedDataTable(matrixWriter.getContainer()
                   .getTable(),exec), 
                exec.createBufferedDataTable(imageWriter.getContainer()
                .getTable(),exec)};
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

        // Null specs mean the output structure is only known once `execute` has built the tables.
        return new DataTableSpec[]{null,null};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Persists only the resize value under `CFGKEY_RESIZE`.
        resize.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
            // Runs after `validateSettings` has accepted the same settings, so the value is
            // already within 1..20.
            resize.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Rejects settings whose resize key is missing or out of the 1..20 range before anything
        // is loaded.
        resize.validateSettings(settings);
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
