/*
 * Reads the operation and two scale constants from its settings and checks that the two input
 * tables of image stacks are compatible. It then runs ImageArithmetic on them and writes the
 * resulting matrix back out as one image stack per row of the first table. Compatibility means
 * equal width and height of the first stack of each table, and a first-table frame count that is a
 * multiple of the second's. Output row names join each first-table row key, an operator sign and a
 * second-table row key.
 */
package org.knime.neuro.preprocessing.imagearithmetic;

import cern.colt.matrix.tfloat.FloatMatrix2D;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import org.knime.core.node.defaultnodesettings.SettingsModelDoubleBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * This is the model implementation of ImageArithmetic.
 *
 * This node takes two movies and an arithmetic operation selected by the user
 * and outputs a movie. The input movies should have either the same length or 
 * the length of the first should be a multiple of the length of the second.
 *
 */
public class ImageArithmeticNodeModel<T extends RealType<T>> extends NodeModel {
    
    
    // the logger instance
    private static final NodeLogger logger = NodeLogger
            .getLogger(ImageArithmeticNodeModel.class);
        
    /**
     * the settings key which is used to retrieve and 
     * store the arithmetic operation (subtraction, addition, multiplication, division).
     */
    static final String CFGKEY_OPERATION = "OPERATION";

    /**
     * the default operation: subtraction.
     */
    static final String DEFAULT_OPERATION = "subtraction";
    
    /**
     * This must hold one of the four names that ImageArithmetic compares against exactly; the
     * dialog offers those same four.
     */
    private final SettingsModelString operation = new SettingsModelString(CFGKEY_OPERATION, DEFAULT_OPERATION);
    
    /**
     * the settings key which is used to retrieve and 
     * store the constant1.
     */
    static final String CFGKEY_CONSTANT1 = "CONSTANT1";

    /**
     * the default value: one.
     */
    static final double DEFAULT_CONSTANT1 = 1.0;
    
    /**
     * The lower bound Double.MIN_VALUE is the smallest positive double, so the constant must be
     * greater than zero; it is narrowed to float before use.
     */
    private SettingsModelDoubleBounded constant1 = new SettingsModelDoubleBounded(CFGKEY_CONSTANT1, DEFAULT_CONSTANT1,
            Double.MIN_VALUE, Double.MAX_VALUE);
   
    
    /**
     * the settings key which is used to retrieve and 
     * store the constant2.
     */
    static final String CFGKEY_CONSTANT2 = "CONSTANT2";

    /**
     * the default value: one.
     */
    static final double DEFAULT_CONSTANT2 = 1.0;
    
    /**
     * This has the same bounds as constant1; it scales every second-table pixel, including the
     * divisor in division.
     */
    private SettingsModelDoubleBounded constant2 = new SettingsModelDoubleBounded(CFGKEY_CONSTANT2, DEFAULT_CONSTANT2,
            Double.MIN_VALUE, Double.MAX_VALUE);
    
   
    
    /**
     * Images are read from the first column of each table, with frames along dimension 2 and x, y
     * along dimensions 0 and 1.
     */
    private int m_colIndex = 0;
    
    private int selectedDim = 2;
    
    /**
     * Constructor for the node model.
     */
    protected ImageArithmeticNodeModel() {
    
        // The model has two input ports, for the first and second movie, and one output port.
        super(2, 1);
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
       
        // ReadData scans every row in its constructor to total the frames and throws
        // IllegalArgumentException on an empty table, so an empty input fails at this point.
        ReadData<T> reader1 = new ReadData<T>(inData[0], m_colIndex, selectedDim);
        GetMetaData<T> metadata0 = new GetMetaData<T>(inData[0]);
        GetMetaData<T> metadata1 = new GetMetaData<T>(inData[1]);
         
        // Width and height come from the first stack of each table only; the remaining stacks are
        // not compared.
        int width1 = reader1.getWidth();
        int height1 = reader1.getHeight();
        int frames1 = reader1.getNoOfFrames();
   
        ReadData<T> reader2 = new ReadData<T>(inData[1], m_colIndex, selectedDim);
        
        int width2 = reader2.getWidth();
        int height2 = reader2.getHeight();
        int frames2 = reader2.getNoOfFrames();
        
        if( height1 == height2 && width1 == width2 ){
        	  
        	// For example, frames1 = 6 passes with frames2 = 6 or 3 but fails with frames2 = 4.
        	if( frames1 == frames2 || frames1 % frames2 == 0){
        		
        		// The constants are cast because the matrix and the pixel arithmetic use float; a
        		// value beyond Float.MAX_VALUE becomes Infinity.
        		float c1 = (float) constant1.getDoubleValue();
        		float c2 = (float) constant2.getDoubleValue();
        		
        		// ImageArithmetic reads both tables again itself and reports progress and checks
        		// cancellation through exec while it fills the matrix.
        		ImageArithmetic imari = new ImageArithmetic<T>(inData[0], inData[1], operation.getStringValue(), c1, c2, exec);
        		
        		FloatMatrix2D matrix = imari.getResult();
        			
        		List<String> block_names0 = metadata0.getBlock_names();
        		List<String> block_names1 = metadata1.getBlock_names();
        		
        		// combine the names of the blocks:
        		List<String> block_names = new ArrayList<String>();
        		
        		// An operation string outside the four leaves op_sign empty, so the two keys are
        		// simply concatenated.
        		String op_sign = "";
        		if( operation.getStringValue().equals("addition")){ 
        			op_sign = " + ";
        		}
        		if( operation.getStringValue().equals("subtraction")){ 
        			op_sign = " - ";
        		}
        		if( operation.getStringValue().equals("multiplication")){ 
        			op_sign = " * ";
        		}
        		if( operation.getStringValue().equals("division")){ 
        			op_sign = " / ";
        		}
        		
        		
        		String second = "";
        		// There is one name per first-table row. Indices beyond the second table's row
        		// count reuse its first key instead of wrapping: first keys a, b, c and second
        		// keys x, y under subtraction give "a - x", "b - y", "c - x".
        		for(int i=0; i<block_names0.size(); i++){
        			if(i < block_names1.size() ){ 
        				second = block_names1.get(i);
        			} else{
        				second = block_names1.get(0);
        			}
        			block_names.add( block_names0.get(i) + op_sign + second );
        		}
        		
        		// The first table's stack lengths split the matrix columns back into stacks; their
        		// sum equals frames1, the column count, so every column is used exactly once.
        		MatrixToImage writer = new MatrixToImage<T>(exec, matrix, width1, height1, metadata0.getBlock_lengths(), block_names, new ImgPlusCellFactory(exec));
        		
        		// The closed container is copied into a buffered table for the single output port.
        		return new BufferedDataTable[]{exec.createBufferedDataTable(writer.getContainer().getTable(),exec)};
        		
        	} else{
        		throw new Exception(
        			"movies must have the same length or the length of movie1 must be a multiple of the length of movie2");
        	}
    		
    		
        } else{
      	
        	throw new Exception( "movie dimensions(x/y) don't match");
      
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
    	
    	// A null spec tells the framework that the output spec is not known before execution.
    	DataTableSpec outputSpec0 = null; 
    			
        return new DataTableSpec[]{outputSpec0};
    }

   
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

    	// Saving, validating and loading all handle the same three models under their CFGKEY keys,
    	// so a new setting must be added to all three methods.
    	operation.saveSettingsTo(settings);
    	constant1.saveSettingsTo(settings);
    	constant2.saveSettingsTo(settings);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

    	// The framework calls this only after validateSettings has accepted the same settings, so
    	// no further checks are made here.
    	operation.loadSettingsFrom(settings);
    	constant1.loadSettingsFrom(settings);
    	constant2.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

    	operation.validateSettings(settings);
    	constant1.validateSettings(settings);
    	constant2.validateSettings(settings);
 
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
