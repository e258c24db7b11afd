/* Stand-in for the KNIME Analytics Platform: a boolean setting. */
package org.knime.core.node.defaultnodesettings;

public class SettingsModelBoolean extends SettingsModel {

    public SettingsModelBoolean(final String key, final boolean value) {
        super(key, Boolean.class, value);
    }

    public boolean getBooleanValue() {
        return (Boolean)getValue();
    }

    public void setBooleanValue(final boolean value) {
        setValue(value);
    }
}
