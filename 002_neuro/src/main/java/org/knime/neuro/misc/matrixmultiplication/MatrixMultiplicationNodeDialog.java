package org.knime.neuro.misc.matrixmultiplication;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;

/**
 * <code>NodeDialog</code> for the "MatrixMultiplication" Node.
 *
 * This node dialog derives from {@link DefaultNodeSettingsPane} which allows
 * creation of a simple dialog with standard components. If you need a more 
 * complex dialog please derive directly from 
 * {@link org.knime.core.node.NodeDialogPane}.
 */
public class MatrixMultiplicationNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New dialog pane for configuring the node.
     */
    protected MatrixMultiplicationNodeDialog() {
        // The node has no settings, so this pane stays empty even though the factory reports that
        // a dialog exists.
        super();
        
    }
}
