/* Stand-in for the KNIME Analytics Platform: a double setting within bounds. */
package org.knime.core.node.defaultnodesettings;

public class SettingsModelDoubleBounded extends SettingsModelNumber {

    private double m_value;

    public SettingsModelDoubleBounded(final String key, final double value, final double min, final double max) {
        super(key, Double.class, min, max);
        setChecked(value);
    }

    public double getDoubleValue() {
        return m_value;
    }

    @Override
    protected Object getValue() {
        return m_value;
    }

    @Override
    protected void setValue(final Object value) {
        m_value = (Double)value;
        fireChanged();
    }
}
