package org.knime.neuro.preprocessing.histogramnormalisation;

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
 * This is the model implementation of HistogramNormalisation.
 * 
 * This node performs histogram equalisation or -matching of multiple blocks (consisting of time frames accordingly).
 *
 */
public class HistogramNormalisationNodeModel<T extends RealType<T>> extends NodeModel {
      
    
    /** Initializer (this node requires one data in- and output).
     */
    protected HistogramNormalisationNodeModel() {
        // One input table and one output table.
        super(1, 1);
    }
//--------------------------------------------------------------------------------------------------------------------------
// Settings
//--------------------------------------------------------------------------------------------------------------------------
        /** the logger instance */
        private static final NodeLogger logger = NodeLogger.getLogger(HistogramNormalisationNodeModel.class);
        
        /** the settings key which is used to retrieve the 
            and store the settings (from the dialog or from a settings file)    
           (package visibility to be usable from the dialog). */
        static final String CFGKEY_HIST = "HIST";

        /** initial default value */
        static final String DEFAULT_HIST = "equalise";
        
	    
	    /**
	     * Holds "equalise" or "match", as set by the dialog.
	     */
	    private final SettingsModelString hist = new SettingsModelString(CFGKEY_HIST,DEFAULT_HIST);
    
//--------------------------------------------------------------------------------------------------------------------------
// main execution
//--------------------------------------------------------------------------------------------------------------------------
        /** Index of the image column and of the dimension holding the time frames.
         *  Can be readjusted by a settings model if necessary */
	    private int m_colIndex = 0;	    
	    /**
	     * Image column 0 and frame dimension 2 are fixed; GetMetaData and MatrixToImage use the
	     * same fixed values, so all three must stay in step.
	     */
	    private int selectedDim = 2;
        
   
	    /** {@inheritDoc}
	     */
		@Override
		protected BufferedDataTable[] execute(BufferedDataTable[] inData, ExecutionContext exec) throws Exception {
			//read 
			ReadData<T> reader = new ReadData<T>(inData[0], m_colIndex, selectedDim);
			//get metadata to know which time frames belong together
			GetMetaData metadata = new GetMetaData(inData[0]);
			
			// Width and height are those of the first row's image; later stacks are written with
			// these sizes.
			int width = reader.getWidth();
			int height = reader.getHeight();
			// The reader and the metadata each iterate the whole input table; the block lengths
			// must add up to this frame count.
			int frames= reader.getNoOfFrames(); 

			//Hist equal/match
			HistogramNormalisation hino = new HistogramNormalisation(reader, hist.getStringValue(), exec, metadata.getBlock_lengths());
			//write data out 
			MatrixToImage<T> writer = new MatrixToImage(exec, inData[0], hino.getResult(), width, height, metadata.getBlock_lengths(), metadata.getBlock_names(), new ImgPlusCellFactory(exec));
			
			 // The writer's container is already closed; its table is wrapped as the node's single
			 // output.
			 return new BufferedDataTable[]{exec.createBufferedDataTable(writer.getContainer().getTable(), exec)};   
		}

        /** {@inheritDoc}
         */
        @Override
        protected void reset() {
        	//not necessary
        }

        /** {@inheritDoc}
         */
        @Override
        protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
            // A null spec means the output spec is unknown until execute.
            return new DataTableSpec[]{ null };
        }

        /** {@inheritDoc}
         */
        @Override
        protected void saveSettingsTo(final NodeSettingsWO settings) {
        	hist.saveSettingsTo(settings);
        }
        
        /** {@inheritDoc}
         */
        @Override
        protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        	// Only the method choice is persisted; nothing else about this node is configurable.
        	hist.loadSettingsFrom(settings);
        }
        
        /** {@inheritDoc}
         */
        @Override
        protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        	hist.validateSettings(settings);
        }
        
        /** {@inheritDoc}
         */
        @Override
        protected void loadInternals(final File internDir,
                final ExecutionMonitor exec) throws IOException,
                CanceledExecutionException { 
        	//not necessary
        }

        /** {@inheritDoc}
         */
        @Override
        protected void saveInternals(final File internDir,
                final ExecutionMonitor exec) throws IOException,
                CanceledExecutionException {
        	//not necessary
        }
}
