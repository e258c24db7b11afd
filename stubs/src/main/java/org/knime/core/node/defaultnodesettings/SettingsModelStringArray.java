/* Stand-in for the KNIME Analytics Platform: a string array setting. */
package org.knime.core.node.defaultnodesettings;

public class SettingsModelStringArray extends SettingsModel {

    private String[] m_value;

    public SettingsModelStringArray(final String key, final String[] value) {
        super(key, String[].class);
        m_value = value;
    }

    public String[] getStringArrayValue() {
        return m_value;
    }

    public void setStringArrayValue(final String[] value) {
        setValue(value);
    }

    @Override
    protected Object getValue() {
        return m_value;
    }

    @Override
    protected void setValue(final Object value) {
        m_value = (String[])value;
        fireChanged();
    }
}
