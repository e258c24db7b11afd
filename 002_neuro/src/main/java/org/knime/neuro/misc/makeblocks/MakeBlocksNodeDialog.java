/*
 * Shows one number field for the block length. Its settings model uses the same key, default and 1
 * to Integer.MAX_VALUE bounds as the model's block_length field, so the value entered here is what
 * MakeBlocksNodeModel validates and loads.
 */
package org.knime.neuro.misc.makeblocks;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;

/**
 * <code>NodeDialog</code> for the "MakeBlocks" Node.
 * 
 *
 */
public class MakeBlocksNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New pane for configuring MakeBlocks node dialog.
     */
    protected MakeBlocksNodeDialog() {
        super();
        
        addDialogComponent(new DialogComponentNumber(
                new SettingsModelIntegerBounded(
                    MakeBlocksNodeModel.CFGKEY_BLOCKLENGTH,
                    MakeBlocksNodeModel.DEFAULT_BLOCKLENGTH,
                    1, Integer.MAX_VALUE),
                    "block length:", /*step*/ 1, /*componentwidth*/ 5));
        
    }
}
