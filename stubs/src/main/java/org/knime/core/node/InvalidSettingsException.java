/* Stand-in for the KNIME Analytics Platform: settings that are missing or out of their bounds. */
package org.knime.core.node;

public class InvalidSettingsException extends Exception {

    public InvalidSettingsException(final String message) {
        super(message);
    }
}
