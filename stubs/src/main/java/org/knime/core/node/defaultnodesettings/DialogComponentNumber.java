/* Stand-in for the KNIME Analytics Platform: a spinner bound to a number setting. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class DialogComponentNumber extends DialogComponent {

    private final JSpinner m_spinner;

    public DialogComponentNumber(final SettingsModelNumber model, final String label, final Number step) {
        this(model, label, step, 10);
    }

    public DialogComponentNumber(final SettingsModelNumber model, final String label, final Number step,
        final int compWidth) {
        super(model);
        final Object value = model.getValue();
        m_spinner = new JSpinner(value instanceof Integer
            ? new SpinnerNumberModel((Integer)value, null, null, step.intValue())
            : new SpinnerNumberModel((Double)value, null, null, step.doubleValue()));
        ((JSpinner.DefaultEditor)m_spinner.getEditor()).getTextField().setColumns(compWidth);
        m_spinner.addChangeListener(e -> {
            final Object v = m_spinner.getValue();
            if (v.equals(model.getValue())) {
                return;
            }
            try {
                model.setChecked((Number)v);
            } catch (IllegalArgumentException ex) {
                m_spinner.setValue(model.getValue());
            }
        });
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(m_spinner);
    }

    @Override
    protected void updateComponent() {
        m_spinner.setValue(getModel().getValue());
    }
}
