/* Stand-in for the KNIME Analytics Platform: base class of a node's model, run by the host (FlowRunner). */
package org.knime.core.node;

import java.io.File;
import java.io.IOException;

import org.knime.core.data.DataTableSpec;

public abstract class NodeModel {

    final int m_nrIn;

    final int m_nrOut;

    String m_warning;

    protected NodeModel(final int nrIn, final int nrOut) {
        m_nrIn = nrIn;
        m_nrOut = nrOut;
    }

    /**
     * Only stores the text here; KNIME also shows it as the node's warning.
     */
    protected void setWarningMessage(final String warning) {
        m_warning = warning;
    }

    protected abstract BufferedDataTable[] execute(BufferedDataTable[] inData, ExecutionContext exec)
            throws Exception;

    protected abstract DataTableSpec[] configure(DataTableSpec[] inSpecs) throws InvalidSettingsException;

    protected abstract void reset();

    protected abstract void saveSettingsTo(NodeSettingsWO settings);

    protected abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadInternals(File nodeInternDir, ExecutionMonitor exec)
            throws IOException, CanceledExecutionException;

    protected abstract void saveInternals(File nodeInternDir, ExecutionMonitor exec)
            throws IOException, CanceledExecutionException;
}
