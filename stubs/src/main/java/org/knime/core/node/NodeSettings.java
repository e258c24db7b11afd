/* Stand-in for the KNIME Analytics Platform: a node's settings, a map from key to value. */
package org.knime.core.node;

import java.util.LinkedHashMap;
import java.util.Map;

public class NodeSettings implements NodeSettingsRO, NodeSettingsWO {

    private final Map<String, Object> m_map = new LinkedHashMap<>();

    @Override
    public Object get(final String key) throws InvalidSettingsException {
        if (!m_map.containsKey(key)) {
            throw new InvalidSettingsException("Setting \"" + key + "\" not found");
        }
        return m_map.get(key);
    }

    @Override
    public void put(final String key, final Object value) {
        m_map.put(key, value);
    }
}
