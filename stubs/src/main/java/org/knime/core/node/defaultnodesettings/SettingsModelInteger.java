/* Stand-in for the KNIME Analytics Platform: an int setting. */
package org.knime.core.node.defaultnodesettings;

public class SettingsModelInteger extends SettingsModelNumber {

    public SettingsModelInteger(final String key, final int value) {
        this(key, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    SettingsModelInteger(final String key, final int value, final int min, final int max) {
        super(key, Integer.class, value, min, max);
    }

    public int getIntValue() {
        return (Integer)getValue();
    }

    public void setIntValue(final int value) {
        setChecked(value);
    }
}
