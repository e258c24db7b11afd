/* Stand-in for the KNIME Analytics Platform: a boolean setting. */
package org.knime.core.node.defaultnodesettings;

public class SettingsModelBoolean extends SettingsModel {

    private boolean m_value;

    public SettingsModelBoolean(final String key, final boolean value) {
        super(key, Boolean.class);
        m_value = value;
    }

    public boolean getBooleanValue() {
        return m_value;
    }

    public void setBooleanValue(final boolean value) {
        setValue(value);
    }

    @Override
    protected Object getValue() {
        return m_value;
    }

    @Override
    protected void setValue(final Object value) {
        m_value = (Boolean)value;
        fireChanged();
    }
}
