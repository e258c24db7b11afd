/* Stand-in for the KNIME Analytics Platform: a setting holding a number. */
package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;

public abstract class SettingsModelNumber extends SettingsModel {

    private final Number m_min;

    private final Number m_max;

    protected SettingsModelNumber(final String key, final Class<?> valueClass, final Number value, final Number min,
        final Number max) {
        super(key, valueClass, value);
        m_min = min;
        m_max = max;
    }

    @Override
    protected void check(final Object value) throws InvalidSettingsException {
        super.check(value);
        final double v = ((Number)value).doubleValue();
        if (v < m_min.doubleValue() || v > m_max.doubleValue()) {
            throw new InvalidSettingsException("The value of \"" + getKey() + "\" must be in [" + m_min + ", "
                + m_max + "] (is " + value + ")");
        }
    }

    /** Sets a checked value; IllegalArgumentException when it is out of the bounds. */
    void setChecked(final Number value) {
        try {
            check(value);
        } catch (InvalidSettingsException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        setValue(value);
    }
}
