/* Stand-in for the KNIME Analytics Platform: a combo box of an input table's columns of the wanted value types. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.port.PortObjectSpec;

public class DialogComponentColumnNameSelection extends DialogComponent {

    private final JComboBox<String> m_box = new JComboBox<>();

    private final int m_specIndex;

    private final Class<? extends DataValue>[] m_filter;

    @SafeVarargs
    public DialogComponentColumnNameSelection(final SettingsModelString model, final String label,
        final int specIndex, final Class<? extends DataValue>... filter) {
        super(model);
        m_specIndex = specIndex;
        m_filter = filter;
        m_box.addActionListener(e -> {
            if (m_box.getSelectedItem() != null) {
                model.setStringValue((String)m_box.getSelectedItem());
            }
        });
        getComponentPanel().add(new JLabel(label));
        getComponentPanel().add(m_box);
    }

    @Override
    protected void loadSpecs(final PortObjectSpec[] specs) {
        m_box.removeAllItems();
        final DataTableSpec spec = (DataTableSpec)specs[m_specIndex];
        // A null spec or no fitting column leaves the box empty here; KNIME's dialog throws
        // NotConfigurableException instead.
        for (int i = 0; spec != null && i < spec.getNumColumns(); i++) {
            for (final Class<? extends DataValue> c : m_filter) {
                if (spec.getColumnSpec(i).getType().isCompatible(c)) {
                    m_box.addItem(spec.getColumnSpec(i).getName());
                    break;
                }
            }
        }
        updateComponent();
    }

    @Override
    protected void updateComponent() {
        final String value = ((SettingsModelString)getModel()).getStringValue();
        for (int i = 0; i < m_box.getItemCount(); i++) {
            if (m_box.getItemAt(i).equals(value)) {
                m_box.setSelectedIndex(i);
                return;
            }
        }
        if (m_box.getItemCount() > 0) {
            m_box.setSelectedIndex(0);
        }
    }
}
