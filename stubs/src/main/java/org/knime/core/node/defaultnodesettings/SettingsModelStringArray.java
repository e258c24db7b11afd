/* Stand-in for the KNIME Analytics Platform: a string array setting. */
package org.knime.core.node.defaultnodesettings;

public class SettingsModelStringArray extends SettingsModel {

    public SettingsModelStringArray(final String key, final String[] value) {
        super(key, String[].class, value);
    }

    public String[] getStringArrayValue() {
        return (String[])getValue();
    }

    public void setStringArrayValue(final String[] value) {
        setValue(value);
    }
}
