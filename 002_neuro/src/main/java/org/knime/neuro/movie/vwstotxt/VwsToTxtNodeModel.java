/*
 * Reads a text file line by line and turns it into a one-column string table named "text". Each
 * line first loses characters below code 32, and is then kept only if it contains one of a fixed
 * list of keywords, ignoring case. A kept line that contains "IMPULS" is cut down to the text
 * after that word. The file path comes from the single string setting, which is saved, validated
 * and loaded through one settings model. The node has no input port and one output port, and its
 * output structure is only produced when execute runs.
 */
package org.knime.neuro.movie.vwstotxt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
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
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * This is the model implementation of VwsToTxt.
 * 
 *
 */
public class VwsToTxtNodeModel extends NodeModel {
    
	
    private static final NodeLogger logger = NodeLogger.getLogger(VwsToTxtNodeModel.class);
    
    /**
     * Settings key under which the file path is stored; saving, validation and loading all go
     * through input_file, which is built with this key.
     */
    static final String CFGKEY_INPUTFILE = "INPUTFILE";
    
	static final String PREFERRED_FILE_EXTENSION = "";
	
	/**
	 * Holds the path of the file to read. It starts as null, so execute needs a loaded setting
	 * before it can open a file.
	 */
	private final SettingsModelString input_file = new SettingsModelString(
		VwsToTxtNodeModel.CFGKEY_INPUTFILE, null);
    
    /**
     * Constructor for the node model.
     */
    protected VwsToTxtNodeModel() {
    
        // No input ports and one output port: the table is built from the file alone.
        super(0, 1);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("resource")
	@Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

    	
    	/**
    	 * fill the DataTableSpec[] with DataColumnSpecs
    	 */
    	DataColumnSpec[] allColSpecs = new DataColumnSpec[1];
    	
		// The single output column holds strings; each kept line becomes one cell in it.
		allColSpecs[0] = new DataColumnSpecCreator("text", StringCell.TYPE).createSpec();
		
		
    	DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
    
    	/**
     	 * create new BufferedDataContainer
     	 */
    	BufferedDataContainer container = exec.createDataContainer(outputSpec);
    	
    	
    	String vws_file = input_file.getStringValue();
    	
    	
    	FileReader fr = null;
		BufferedReader br = null;
		
		// Counts only the lines that were added, so row keys run Row 0, Row 1, Row 2 without gaps
		// even when lines in between are skipped.
		int count=0;
		
		String line = null;
		
		// Matching is a case-insensitive substring test, so short entries also hit longer words:
		// "end" matches a line containing "ENDING", and "time" matches any line containing
		// "timing".
		List<String> keywords = new ArrayList<String>();
		
		keywords.add("size");
		keywords.add("vws");
		keywords.add("pst");
		keywords.add("frame");
		keywords.add("slice");
		keywords.add("location");
		keywords.add("dbb");
		keywords.add("utc");
		keywords.add("time");
		keywords.add("timing");
		keywords.add("start");
		keywords.add("info");
		keywords.add("end");
		keywords.add("exposure");
		keywords.add("monochromator");
		keywords.add("wavelength");
		keywords.add("image");
		keywords.add("type");
		keywords.add("styles");
		keywords.add("horizontal");
		keywords.add("vertical");
		keywords.add("chip");
		keywords.add("window");
		keywords.add("binning");
		keywords.add("date");
		keywords.add("increment");
		keywords.add("numerator");
		keywords.add("denominator");
		
		Boolean contains_keyword;
		
		try {
		
			fr = new FileReader (vws_file); 
			br = new BufferedReader (fr);
			
			// The first read happens before the loop and the next one at the end of each pass, so
			// the loop stops when readLine returns null at end of file.
			line = br.readLine();
			while (line != null){
				
				
				String new_line = "";
				
		        // drop control characters
		        for (int i=0;i<line.length();i++){ 
		        			
		        	// The char is narrowed to a signed byte and kept when that byte is at least
		        	// 32. A tab (9) or a carriage return (13) is dropped, while a space (32) or
		        	// 'A' (65) is kept.
		        	byte current_char = (byte) line.charAt(i);
		        	
		        	if (current_char>=32)
		        		new_line += line.charAt(i);
	        	
		        }
		        
		        // Reset for each line; the loop sets it once any keyword matches and keeps
		        // scanning the remaining keywords.
		        contains_keyword = false;

		        keywordloop: for (int i=0; i<keywords.size(); i++){ 
		        	
		        	if(new_line.toUpperCase().contains(keywords.get(i).toUpperCase())){
		        		contains_keyword = true;
		        	}
		        	
		        }
		        
		        if(contains_keyword){

		        	if(new_line.toUpperCase().contains("IMPULS")){
		        		
		        		// Splitting case-insensitively with limit -1 keeps trailing empty parts,
		        		// so s[1] exists once IMPULS was found. It is the text between the first
		        		// and second occurrence: "ch1 Impuls 5 ms" gives " 5 ms", and
		        		// "aIMPULSbimpulsc" gives "b".
		        		String[] s = new_line.split("(?i)IMPULS", -1);
		        		
		        		new_line = s[1];
		        		
		        	}
		        	
		        	final RowKey key = new RowKey("Row " + count);

		        	DataCell[] cells = new DataCell[1];
		        	
		        	// first cell in column
		        	cells[0] = new StringCell(new_line); 
		        	
		        	DataRow row = new DefaultRow(key, cells);
		        	
		        	container.addRowToTable(row);
		        	
		        	count++;
		        	
	        	}
	        	
	        	line = br.readLine();

			}
		  
		}catch(FileNotFoundException fnfe){
			
			// Both catch blocks rethrow the same exception, so a missing or unreadable file fails
			// execute after the finally block has run.
			throw fnfe;
			
		} catch (IOException ioe) {
			
			throw ioe;
		    
		  
		} finally {
			
			try {
					
			    // This close runs on both success and failure. A close error is printed to
			    // standard output instead of being thrown, so it does not replace an exception
			    // that is already propagating.
			    if (fr != null) { 
			    	fr.close(); 
			    }
			    
			} catch (IOException e) { 
		        System.out.println (e);
			}
		}

        // The container must be closed before getTable can return the finished table.
        container.close();
        BufferedDataTable out = container.getTable();
        
        return new BufferedDataTable[] { out };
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
                
        // A null spec tells the framework that the output structure is not known before execution.
        return new DataTableSpec[]{null};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        input_file.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	input_file.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// Checks that the incoming settings hold a string under INPUTFILE before
    	// loadValidatedSettingsFrom takes them over.
    	input_file.validateSettings(settings);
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
