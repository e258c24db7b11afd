/* Stand-in for the KNIME Analytics Platform: an int setting within bounds. */
package org.knime.core.node.defaultnodesettings;

public class SettingsModelIntegerBounded extends SettingsModelInteger {

    public SettingsModelIntegerBounded(final String key, final int value, final int min, final int max) {
        super(key, value, min, max);
        setIntValue(value);
    }
}
