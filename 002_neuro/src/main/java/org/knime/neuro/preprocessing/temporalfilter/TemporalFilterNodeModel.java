package org.knime.neuro.preprocessing.temporalfilter;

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
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelDoubleBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusCellFactory;

/**
 * This is the model implementation of TemporalFilter.
 *
 * This node filters the time series of every pixel of the movies in column 0 (high pass, low pass or
 * moving average); each row is filtered on its own.
 *
 * @param <T> the pixel type of the input images
 */
public class TemporalFilterNodeModel<T extends RealType<T>> extends NodeModel {

    /** Initializer (this node requires one data in- and output).
     */
    protected TemporalFilterNodeModel() {
        super(1, 1);
    }
//--------------------------------------------------------------------------------------------------------------------------
// Settings
//--------------------------------------------------------------------------------------------------------------------------
        /** the settings key of the filter type */
        static final String CFGKEY_FILTER = "FILTER";

        /** initial default value */
        static final String DEFAULT_FILTER = "high pass";

        /**
         * Holds "high pass", "low pass" or "moving average", as set by the dialog.
         */
        private final SettingsModelString filter = new SettingsModelString(CFGKEY_FILTER, DEFAULT_FILTER);

        /** the settings key of the cut-off frequency (a fraction of the frame rate) */
        static final String CFGKEY_CUTOFF = "CUTOFF";

        /** initial default value */
        static final double DEFAULT_CUTOFF = 0.05;

        /**
         * The cut-off frequency of the high and low pass; the moving average does not use it.
         */
        private final SettingsModelDoubleBounded cutoff = new SettingsModelDoubleBounded(CFGKEY_CUTOFF, DEFAULT_CUTOFF,
                Double.MIN_VALUE, Double.MAX_VALUE);

//--------------------------------------------------------------------------------------------------------------------------
// main execution
//--------------------------------------------------------------------------------------------------------------------------

        /** {@inheritDoc}
         */
        @Override
        protected BufferedDataTable[] execute(BufferedDataTable[] inData, ExecutionContext exec) throws Exception {
            // an empty input table has no first row to take the size from and is returned as it is
            if(inData[0].getRowCount() == 0)
                return inData;
            // one block per row
            BlockwiseReader<T> reader = new BlockwiseReader<T>(inData[0]);
            // writes each block into the next row, keeping its key and other cells
            IncrementalWriter writer = new IncrementalWriter(reader.getWidth(), reader.getHeight(),
                    new ImgPlusCellFactory(exec), exec, inData[0]);

            if(reader.nr_of_blocks() == inData[0].getRowCount())
            {
                for(int i = 0; i < reader.nr_of_blocks(); i++)
                {
                    FloatMatrix2D matrix = filter(reader.readBlock(i), exec);
                    writer.write_block(matrix, matrix.columns(), reader.getNames().get(i));
                }
            }
            else
            {
                // The reader splits a single row of more than 1000 frames into sub-blocks, which the
                // writer (one row per block) cannot join again: that row is read and filtered whole.
                FloatMatrix2D matrix = filter(new ReadData<T>(inData[0]).getMatrix(), exec);
                writer.write_block(matrix, matrix.columns(), reader.getNames().get(0));
            }

            return new BufferedDataTable[]{exec.createBufferedDataTable(writer.getContainer().getTable(), exec)};
        }

        /**
         * Filters every row (pixel time series) of the pixels x frames matrix with the chosen filter.
         */
        private FloatMatrix2D filter(FloatMatrix2D matrix, ExecutionContext exec) throws CanceledExecutionException
        {
            if(filter.getStringValue().equals("low pass"))
                return new LowPass(cutoff.getDoubleValue(), exec).low_pass_filter(matrix);
            else if(filter.getStringValue().equals("moving average"))
                return new MovingAverage(matrix).getResult();
            else
                return new HighPass((float) cutoff.getDoubleValue(), exec).high_pass_filter(matrix);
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
        	filter.saveSettingsTo(settings);
        	cutoff.saveSettingsTo(settings);
        }

        /** {@inheritDoc}
         */
        @Override
        protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        	filter.loadSettingsFrom(settings);
        	cutoff.loadSettingsFrom(settings);
        }

        /** {@inheritDoc}
         */
        @Override
        protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        	filter.validateSettings(settings);
        	cutoff.validateSettings(settings);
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
