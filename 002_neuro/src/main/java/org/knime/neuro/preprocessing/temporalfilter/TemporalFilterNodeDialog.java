package org.knime.neuro.preprocessing.temporalfilter;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButtonGroup;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelDoubleBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * <code>NodeDialog</code> for the "TemporalFilter" node.
 *
 * This node filters the time series of every pixel with a high pass, a low pass or a moving average.
 */
public class TemporalFilterNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New pane for configuring the node dialog.
     */
    protected TemporalFilterNodeDialog() {
        super();

        createNewGroup("Temporal filter:");
        // These strings are both labels and stored values, as compared in TemporalFilterNodeModel.
        addDialogComponent(new DialogComponentButtonGroup(
                new SettingsModelString(TemporalFilterNodeModel.CFGKEY_FILTER,
                		TemporalFilterNodeModel.DEFAULT_FILTER),
                "filter:", true,
                new String[] {"high pass", "low pass", "moving average"},
                new String[] {"high pass", "low pass", "moving average"}));

        // a fraction of the frame rate; not used by the moving average
        addDialogComponent(new DialogComponentNumber(
                new SettingsModelDoubleBounded(TemporalFilterNodeModel.CFGKEY_CUTOFF,
                		TemporalFilterNodeModel.DEFAULT_CUTOFF, Double.MIN_VALUE, Double.MAX_VALUE),
                "cut-off frequency (fraction of the frame rate): ",
                	0.01, 5));
        closeCurrentGroup();
    }
}
