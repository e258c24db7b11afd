/* Stand-in for the KNIME Analytics Platform: an int setting. */
package org.knime.core.node.defaultnodesettings;

public class SettingsModelInteger extends SettingsModelNumber {

    private int m_value;

    public SettingsModelInteger(final String key, final int value) {
        this(key, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    SettingsModelInteger(final String key, final int value, final int min, final int max) {
        super(key, Integer.class, min, max);
        m_value = value;
    }

    public int getIntValue() {
        return m_value;
    }

    public void setIntValue(final int value) {
        setChecked(value);
    }

    @Override
    protected Object getValue() {
        return m_value;
    }

    @Override
    protected void setValue(final Object value) {
        m_value = (Integer)value;
        fireChanged();
    }
}
