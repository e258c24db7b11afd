package org.knime.neuro.misc.timeseriesfilter;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelDoubleBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;

/**
 * <code>NodeDialog</code> for the "TimeseriesFilter" Node.
 * Node to filter out time series based on their shape
 *
 * This node dialog derives from {@link DefaultNodeSettingsPane} which allows
 * creation of a simple dialog with standard components. If you need a more 
 * complex dialog please derive directly from 
 * {@link org.knime.core.node.NodeDialogPane}.
 */
public class TimeseriesFilterNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New pane for configuring the node dialog.
     */
    protected TimeseriesFilterNodeDialog() {
        super();
        
        // The keys "Size" and "Circularity" must match the keys the node model reads. The size
        // default is 30 with a minimum of 1.
        addDialogComponent(new DialogComponentNumber(
                    new SettingsModelIntegerBounded(
                		"Size",
                        TimeseriesFilterNodeModel.DEFAULT_SIZE,
                        1, Integer.MAX_VALUE),
                    "size threshold:", /*step*/1, /*componentwidth*/5));
        
        // The value is limited to the range 0 to 1 with a default of 0.5.
        addDialogComponent(new DialogComponentNumber(
                new SettingsModelDoubleBounded(
            		"Circularity",
                    TimeseriesFilterNodeModel.DEFAULT_CIRCULARITY,
                    0.0, 1.0),
                "circularity threshold (0-1), 1 is a perfect circle: ", /*step*/0.1, /*componentwidth*/5));
        
    }
}
