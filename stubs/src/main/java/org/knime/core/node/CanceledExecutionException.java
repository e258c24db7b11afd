/* Stand-in for the KNIME Analytics Platform: thrown when a user cancels a running node. */
package org.knime.core.node;

public class CanceledExecutionException extends Exception {

    public CanceledExecutionException(String message) {
        super(message);
    }
}
