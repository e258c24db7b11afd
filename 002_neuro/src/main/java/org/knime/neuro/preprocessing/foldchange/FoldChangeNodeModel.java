/*
 * Replaces the image in a chosen column of every row by a float image of per-pixel fold change
 * against a baseline mean taken over a window of frames. configure locates the image column and
 * fixes the output spec. execute resolves the time dimension from the first image and then, for
 * each row, combines mean and foldChange. mean averages each X/Y pixel across the configured
 * frames, and foldChange maps every voxel against that average. The column index, output spec and
 * selected dimension are instance state written in configure and execute and read by the helpers,
 * so configure must run before execute, and selectedDim must be set before mean or foldChange is
 * called.
 */
package org.knime.neuro.preprocessing.foldchange;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import net.imglib2.Cursor;
import net.imglib2.RandomAccess;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.real.FloatType;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusCellFactory;
import org.knime.knip.base.data.img.ImgPlusValue;
import org.knime.knip.base.node.NodeTools;
import org.knime.knip.base.node.nodesettings.SettingsModelDimSelection;

/**
 * This is the model implementation of FoldChange.
 * Generates a fold change image
 * 
 *
 */
public class FoldChangeNodeModel<T extends RealType<T>> extends NodeModel {
    
    private static final NodeLogger logger = NodeLogger.getLogger(FoldChangeNodeModel.class);
    
    /* index of the input port */
    private static final int INPORT1 = 0;
    
    //amount of frames used for referenceframe
    static final String CFGKEY_REF = "refData";
    /**
     * Number of frames averaged for the baseline; mean divides by this value.
     */
    static final int DEFAULT_REF = 20;
    private final SettingsModelInteger amountref = new SettingsModelInteger(
            FoldChangeNodeModel.CFGKEY_REF, FoldChangeNodeModel.DEFAULT_REF);
    
    //offset for the amount of frames to be used
    static final String CFGKEY_OFFSET= "refOffset";
    /**
     * First frame of the baseline window along the time dimension.
     */
    static final int DEFAULT_OFFSET = 0;
    private final SettingsModelInteger offset = new SettingsModelInteger(FoldChangeNodeModel.CFGKEY_OFFSET,
            FoldChangeNodeModel.DEFAULT_OFFSET);
    
    //local or global normalisation
    static final String CFGKEY_LOCGLOB = "localglobal";
    static final String DEFAULT_LOCGLOB = "local";
    /**
     * Read in execute to decide whether the mean comes from each row's own image or once from the
     * first row's image.
     */
    private final SettingsModelString locglob = new SettingsModelString(FoldChangeNodeModel.CFGKEY_LOCGLOB,
            FoldChangeNodeModel.DEFAULT_LOCGLOB);
    
    //normalisation method
    static final String CFGKEY_NORMALISATION = "NORMALISATION";
    /**
     * Must equal one of the three strings the dialog offers, because foldChange compares it with
     * equals.
     */
    static final String DEFAULT_NORMALISATION = "log fold change";
    private final SettingsModelString normalisation = new SettingsModelString(FoldChangeNodeModel.CFGKEY_NORMALISATION,
    		FoldChangeNodeModel.DEFAULT_NORMALISATION);

    
//  key to store the time dimension setting
    static final String CFGKEY_DIM = "foldDimension";

//  default value for the time dimension
    static final String DEFAULT_DIM = "Z";

//  model for time dimension
    private final SettingsModelDimSelection m_projectionDim = new SettingsModelDimSelection(CFGKEY_DIM,
            new String[]{DEFAULT_DIM});
    
    /**
     * Index of the time dimension. Each run of execute resolves it from the first row's image, and
     * mean and foldChange then use it for every row.
     */
    private int selectedDim;
 
    /**
     * Configuration name of the image column settings model and default value (empty string).
     */
    public static final String CFG_COLUMN = "column";
    private SettingsModelString m_column = new SettingsModelString(
    		CFG_COLUMN, "");
    
    /**
     * Filled by configure: the spec mirrors the input columns, and execute creates its container
     * from it.
     */
    private DataTableSpec m_outSpec;
    /**
     * Set by configure to the image column that execute reads and replaces in every row.
     */
    private int m_colIndex;
    
    /**
     * Constructor for the node model.
     */
    protected FoldChangeNodeModel() {
    
        // One input table and one output table.
        super(1, 1);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    
    	double[][] mean_matrix = null;
    	// The dimension is resolved from the first row's image only, and all rows are assumed to
    	// share its axes. An empty input table has no first row and is returned as it is.
    	if (inData[0].getRowCount() == 0)
    		return inData;
    	this.selectedDim = getSelectedDimension(inData[0]);
    	
    	// Indices 0 and 1 are rejected because the mean is stored per X/Y pixel and indexed by
    	// positions 0 and 1.
    	if(selectedDim == 0 | selectedDim == 1)
    		throw new RuntimeException("Don't use x or y, because they are defined as image plane");
    	    	
    	/// create new BufferedDataContainer
        final BufferedDataContainer container = exec.createDataContainer(m_outSpec);
        

    	/**
    	 * compute mean on the whole dataset (including all records)
    	 */
		if(locglob.getStringValue().matches("global")){

			// Global scope takes the baseline from the first row's image only. Later rows are
			// normalised against that same matrix, so each later image needs X and Y extents no
			// larger than the first one's.
			ImgPlus<T> image = ((ImgPlusValue)inData[0].iterator().next().getCell(m_colIndex)).getImgPlus();
			
			mean_matrix = mean(image);
			
		}
		
        int nr = 0;
        // Held as a double so that nr / nrOfRows is a floating division; with 4 rows, progress
        // goes 0.25, 0.5, 0.75, 1.0.
        double nrOfRows = inData[0].getRowCount();
        
        Iterator<DataRow> iter = inData[0].iterator();
        DataRow row = null;

        ImgPlusCellFactory imgCellFac = new ImgPlusCellFactory(exec);
        
        while (iter.hasNext()) {
            row = iter.next();
            // Lets a user cancel between rows; a cancelled run throws before the current row is
            // processed.
            exec.checkCanceled();
        	
            
            ImgPlus<T> nextImg = ((ImgPlusValue)row.getCell(m_colIndex)).getImgPlus();
            
            /**
        	 * compute mean on each record separately
        	 */
        	if(locglob.getStringValue().matches("local")){
            	
        		// Local scope recomputes the baseline from this row's own image, so each row is
        		// normalised independently.
        		mean_matrix = mean(nextImg);
            	
        	}

            // create new row
            DataCell[] cells = new DataCell[inData[0].getDataTableSpec().getNumColumns()];
           
    			// All cells are copied first so every other column passes through unchanged.
    			for(int i = 0; i < cells.length; i++) {
            	cells[i] = row.getCell(i);
    			}
            	// replace the image column by its fold change
    			cells[m_colIndex] = imgCellFac.createCell(foldChange(nextImg, mean_matrix));
           
            	// Keeps the input row key, so output rows match input rows one to one.
            	DataRow new_row = new DefaultRow(row.getKey(), cells);
            	
            
            container.addRowToTable(new_row);

            nr++;
            exec.setProgress(nr / nrOfRows);
        }
        // finally close container and get DataTable from it
        container.close();
        return new BufferedDataTable[]{exec.createBufferedDataTable(container.getTable(), exec)};

    }
    
    /**
     * Computation of the fold change factor
     * 
     * @param img
     * @param meanMatrix
     * @return fold change ImgPlus
     */
    private ImgPlus<FloatType> foldChange(ImgPlus<T> img, double[][] meanMatrix){

		// The result has the input's full dimensions but float pixels. Only the axis at the time
		// dimension is copied over; the other axes keep the new image's defaults.
		long[] dim= new long[img.numDimensions()];
		img.dimensions(dim);
		
		ImgPlus<FloatType> result = new ImgPlus<FloatType>(
        		(Img<FloatType>) new ArrayImgFactory().create(dim, new FloatType()));
		
		result.setAxis(img.axis(this.selectedDim), this.selectedDim);

	       // The cursor walks the result, and setPosition moves the input access to the same
	       // coordinates, so each output voxel is computed from the input voxel at that position.
	       final Cursor<FloatType> cursor = result.localizingCursor();
	       final RandomAccess<T> cursorDim = img.randomAccess();
	     
	       final int[] pos = new int[img.numDimensions()];
				
			while (cursor.hasNext()) {
	           
	           cursor.fwd();			
	           cursorDim.setPosition(cursor);
	           
	           // Only pos[0] and pos[1] index the mean, so the same per-pixel baseline applies to
	           // every frame and to any further dimension.
	           cursor.localize(pos);
	           
	           // Worked example with F = 150 and F_0 = 100: log fold change gives ln(1.5) ≈ 0.405,
	           // centering gives 50, and (F - F_0) / F_0 gives 0.5. A zero mean follows double
	           // arithmetic and yields infinite or NaN values for the two ratios.
	           if(normalisation.getStringValue().equals("log fold change"))
	        	   cursor.get().setReal(Math.log(cursorDim.get().getRealDouble() / meanMatrix[pos[0]][pos[1]]));
	           
	           if(normalisation.getStringValue().equals("centering"))
	        	   cursor.get().setReal(cursorDim.get().getRealDouble() - meanMatrix[pos[0]][pos[1]]);
	           
	           // The three tests are independent ifs on the same string, so at most one of them
	           // matches; with no match, the pixel is not assigned.
	           if(normalisation.getStringValue().equals("(F - F_0) / F_0"))
	        	   cursor.get().setReal((cursorDim.get().getRealDouble() - meanMatrix[pos[0]][pos[1]])/meanMatrix[pos[0]][pos[1]]);
	           
		}
			return result;
	    
    }
    
    /**
     * Uses the first row's image to translate the selected dimension label into an axis index, and
     * stops execution with an exception if that image has no such axis. With the default "Z" on an
     * image with axes X, Y, Z, the result is 2.
     */
    private int getSelectedDimension(final BufferedDataTable inData) {
        // get the image dimension
        ImgPlus<T> image = ((ImgPlusValue)inData.iterator().next().getCell(m_colIndex)).getImgPlus();
        int[] availableDims =
            m_projectionDim.getSelectedDimIndices(image.numDimensions(),
                                                    image);

        if (availableDims.length == 0) {
            throw new RuntimeException("Didn't find expected dimension");
        }

        // If several indices come back, only the first is used.
        return availableDims[0];
    }
    
    /**
     * calculate the mean
     * 
     * @return mean matrix
     */
    private double[][] mean(ImgPlus<T> img){

    	// For every X/Y pixel, sums the values at frames offset to offset+frames-1 along
    	// selectedDim and divides by the frame count. With offset 2, frames 3 and values 4, 6, 8
    	// at frames 2, 3, 4, the pixel's mean is 6. The window must lie within the image's extent
    	// along that dimension, since every position in it is read.
    	final int control_frames = amountref.getIntValue(); 
    	final int control_offset = offset.getIntValue();
    	
    	final RandomAccess<T> cursor = img.randomAccess();
    	long[] dim= new long[img.numDimensions()];
    	img.dimensions(dim);
    	// pos starts at zeros and only entries 0, 1 and selectedDim are written, so any further
    	// dimension is read at position 0.
    	final int[] pos = new int[img.numDimensions()];
    	
    		// Indexed [x][y]; the casts assume the X and Y extents fit in an int.
    		double[][] mean = new double[(int)dim[0]][(int)dim[1]];
    		
    		//go through whole picture
    		for(int y=0;y<dim[1];y++){
    			pos[1]=y;
    			for(int x=0;x<dim[0];x++){
    			pos[0]=x;
	    		//go through time
    			
	        		for(int rd=control_offset;rd<control_offset + control_frames;rd++){
	        			pos[this.selectedDim] = rd;
	        			cursor.setPosition( pos );
	        			mean[x][y] += cursor.get().getRealDouble();
	        			
	        		}
	        		// A frame count of 0 gives 0/0, which is NaN for every pixel.
	        		mean[x][y] /= control_frames;
	        	
    		}
    	}

    	
    	return mean;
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
    	 /* ---- Outspec Stuff ----- */
        m_colIndex = inSpecs[0].findColumnIndex(m_column.getStringValue());
        // If the saved column name is not in the input, an image column is chosen automatically
        // and reported as a warning; if no usable column exists, configuration fails.
        if (m_colIndex == -1) {
            m_colIndex = NodeTools.silentOptionalAutoColumnSelection(
            		inSpecs[0], m_column, ImgPlusValue.class);
            if (m_colIndex < 0) {
            throw new InvalidSettingsException("No column selected!");
            } else {
            setWarningMessage("Auto-configure Image Column: "
                    + m_column.getStringValue());
        }
    }
    	

        // The output spec copies each input column's name and type, and nothing else from the
        // column specs.
        DataColumnSpec[] allColSpecs = new DataColumnSpec[inSpecs[0].getNumColumns()];
        for(int i = 0; i < allColSpecs.length; i++) {
        	allColSpecs[i] = new DataColumnSpecCreator(inSpecs[0].getColumnSpec(i).getName(), inSpecs[0].getColumnSpec(i).getType()).createSpec();
        }
    	m_outSpec = new DataTableSpec(allColSpecs);


        return new DataTableSpec[]{m_outSpec};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // The six models are saved, validated and loaded under their own keys. The dialog builds
        // models with the same keys, so both sides read and write the same entries.
        amountref.saveSettingsTo(settings); 
        offset.saveSettingsTo(settings);
        locglob.saveSettingsTo(settings);
        m_column.saveSettingsTo(settings);
        m_projectionDim.saveSettingsTo(settings);
        normalisation.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	amountref.loadSettingsFrom(settings);
        offset.loadSettingsFrom(settings);
        locglob.loadSettingsFrom(settings);
        m_column.loadSettingsFrom(settings);
        m_projectionDim.loadSettingsFrom(settings);
        normalisation.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// Every key is checked here before loadValidatedSettingsFrom copies the values in, so a
    	// missing entry fails before any field changes.
    	amountref.validateSettings(settings);
        offset.validateSettings(settings);
        locglob.validateSettings(settings);
        m_column.validateSettings(settings);
        m_projectionDim.validateSettings(settings);
        normalisation.validateSettings(settings);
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
