/* Stand-in for the KNIME Analytics Platform: a double setting within bounds. */
package org.knime.core.node.defaultnodesettings;

public class SettingsModelDoubleBounded extends SettingsModelNumber {

    public SettingsModelDoubleBounded(final String key, final double value, final double min, final double max) {
        super(key, Double.class, value, min, max);
        setChecked(value);
    }

    public double getDoubleValue() {
        return (Double)getValue();
    }
}
