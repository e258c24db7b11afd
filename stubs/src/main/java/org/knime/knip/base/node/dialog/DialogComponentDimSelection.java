/* Stand-in for KNIME Image Processing (KNIP): check boxes of the axis labels, bound to a dimension selection. */
package org.knime.knip.base.node.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.knime.core.node.defaultnodesettings.DialogComponent;
import org.knime.knip.base.node.nodesettings.SettingsModelDimSelection;

public class DialogComponentDimSelection extends DialogComponent {

    private static final String[] LABELS = {"X", "Y", "Z", "Channel", "Time"};

    private final JCheckBox[] m_boxes = new JCheckBox[LABELS.length];

    public DialogComponentDimSelection(final SettingsModelDimSelection model, final String label,
        final int minNumDims, final int maxNumDims) {
        super(model);
        getComponentPanel().add(new JLabel(label));
        for (int i = 0; i < LABELS.length; i++) {
            m_boxes[i] = new JCheckBox(LABELS[i]);
            final JCheckBox clicked = m_boxes[i];
            clicked.addActionListener(e -> {
                final List<String> selected = new ArrayList<>();
                for (final JCheckBox b : m_boxes) {
                    if (b.isSelected()) {
                        selected.add(b.getText());
                    }
                }
                if (clicked.isSelected() && selected.size() > maxNumDims) {
                    // too many: the clicked axis replaces the others
                    model.setSelectedDimLabels(new String[]{clicked.getText()});
                } else if (selected.size() < minNumDims) {
                    updateComponent();
                } else {
                    model.setSelectedDimLabels(selected.toArray(new String[0]));
                }
            });
            getComponentPanel().add(m_boxes[i]);
        }
        updateComponent();
    }

    @Override
    protected void updateComponent() {
        final List<String> selected =
            Arrays.asList(((SettingsModelDimSelection)getModel()).getSelectedDimLabels());
        for (final JCheckBox b : m_boxes) {
            b.setSelected(selected.contains(b.getText()));
        }
    }
}
