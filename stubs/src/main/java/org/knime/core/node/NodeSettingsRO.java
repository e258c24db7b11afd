/* Stand-in for the KNIME Analytics Platform: read access to a node's settings. */
package org.knime.core.node;

public interface NodeSettingsRO {

    /** The value stored under the key; InvalidSettingsException when there is none. */
    Object get(String key) throws InvalidSettingsException;
}
