/* Stand-in for the KNIME Analytics Platform: a text label in a dialog. */
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;

public class DialogComponentLabel extends DialogComponent {

    public DialogComponentLabel(final String text) {
        super(null);
        getComponentPanel().add(new JLabel(text));
    }

    @Override
    protected void updateComponent() {
    }
}
