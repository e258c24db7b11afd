/* Stand-in for the KNIME Analytics Platform: a setting that saves, loads and validates its value under its key. */
package org.knime.core.node.defaultnodesettings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;

public abstract class SettingsModel {

    private final String m_key;

    private final Class<?> m_valueClass;

    private Object m_value;

    private boolean m_enabled = true;

    private final List<ChangeListener> m_listeners = new ArrayList<>();

    protected SettingsModel(final String key, final Class<?> valueClass, final Object value) {
        m_key = key;
        m_valueClass = valueClass;
        m_value = value;
    }

    protected Object getValue() {
        return m_value;
    }

    /**
     * Notifies even when the value is unchanged; KNIME's typed setters notify only on a change.
     */
    protected void setValue(final Object value) {
        m_value = value;
        fireChanged();
    }

    /** Rejects a value of the wrong type; bounded models also reject values out of their bounds. */
    protected void check(final Object value) throws InvalidSettingsException {
        if (value != null && !m_valueClass.isInstance(value)) {
            throw new InvalidSettingsException("Setting \"" + m_key + "\" is no " + m_valueClass.getSimpleName());
        }
    }

    protected String getKey() {
        return m_key;
    }

    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        final Object value = settings.get(m_key);
        check(value);
        setValue(value);
    }

    /**
     * Stores only the value; KNIME also saves the enabled state under a further key.
     */
    public void saveSettingsTo(final NodeSettingsWO settings) {
        settings.put(m_key, getValue());
    }

    public void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        check(settings.get(m_key));
    }

    public void addChangeListener(final ChangeListener l) {
        m_listeners.add(l);
    }

    public void setEnabled(final boolean enabled) {
        m_enabled = enabled;
        fireChanged();
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    protected void fireChanged() {
        for (final ChangeListener l : new ArrayList<>(m_listeners)) {
            l.stateChanged(new ChangeEvent(this));
        }
    }
}
