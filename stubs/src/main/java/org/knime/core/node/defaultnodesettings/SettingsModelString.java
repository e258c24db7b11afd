/* Stand-in for the KNIME Analytics Platform: a string setting. */
package org.knime.core.node.defaultnodesettings;

public class SettingsModelString extends SettingsModel {

    public SettingsModelString(final String key, final String value) {
        super(key, String.class, value);
    }

    public String getStringValue() {
        return (String)getValue();
    }

    public void setStringValue(final String value) {
        setValue(value);
    }
}
