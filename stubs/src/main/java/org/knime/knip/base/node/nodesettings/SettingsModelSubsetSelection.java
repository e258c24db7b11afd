/* Stand-in for KNIME Image Processing (KNIP): a subset of image planes to read; only carried here. */
package org.knime.knip.base.node.nodesettings;

public class SettingsModelSubsetSelection {

    private final String m_key;

    public SettingsModelSubsetSelection(final String key) {
        m_key = key;
    }
}
