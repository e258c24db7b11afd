/* Stand-in for the KNIME Analytics Platform: progress and cancel flag of a running node. */
package org.knime.core.node;

public class ExecutionMonitor {

    double m_progress;

    String m_message;

    volatile boolean m_canceled;

    public void setProgress(final double progress) {
        m_progress = progress;
    }

    public void setProgress(final String message) {
        m_message = message;
    }

    public void checkCanceled() throws CanceledExecutionException {
        if (m_canceled) {
            throw new CanceledExecutionException("Execution canceled");
        }
    }
}
