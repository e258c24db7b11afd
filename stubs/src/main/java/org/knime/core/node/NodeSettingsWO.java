/* Stand-in for the KNIME Analytics Platform: write access to a node's settings. */
package org.knime.core.node;

public interface NodeSettingsWO {

    void put(String key, Object value);
}
