/*
 * Builds the settings dialog for the fold change node from standard components grouped into
 * sections: the image column, the time dimension, the normalisation and scope choices, and the
 * frame interval used for the baseline mean. Each component gets a fresh settings model created
 * with the same key and default as the matching model in FoldChangeNodeModel. This shared key is
 * how the chosen values reach that node's saved settings.
 */
package org.knime.neuro.preprocessing.foldchange;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButtonGroup;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.DialogComponentLabel;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelInteger;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusValue;
import org.knime.knip.base.node.dialog.DialogComponentDimSelection;
import org.knime.knip.base.node.nodesettings.SettingsModelDimSelection;

/**
 * <code>NodeDialog</code> for the "FoldChange" Node.
 * Generates a fold change image
 * 
 *
 */
public class FoldChangeNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New pane for configuring the node. The dialog created here
     * will show up when double clicking on a node in KNIME Analytics Platform.
     */
    protected FoldChangeNodeDialog() {
        super();
        
       createNewGroup("Choose image column for the Fold Change");

       // Only columns compatible with ImgPlusValue are offered. The empty default lets the model
       // auto-select an image column in configure.
       addDialogComponent(new DialogComponentColumnNameSelection(
                new SettingsModelString(
                    FoldChangeNodeModel.CFG_COLUMN,
                    ""),
                    "", 0, new Class[] {ImgPlusValue.class}));

                closeCurrentGroup();

                // The chosen dimension is the one the model averages along. Picking X or Y makes
                // execute fail, because those two span the image plane for which the mean is
                // stored.
                createNewGroup("work on dimension:");

        //-- Dimension selection dialog component --/
        addDialogComponent(new DialogComponentDimSelection(new SettingsModelDimSelection(
                FoldChangeNodeModel.CFGKEY_DIM, new String[]{FoldChangeNodeModel.DEFAULT_DIM}),
                "time dimension (not X or Y)", 1, 1));
        closeCurrentGroup();

        createNewGroup("Options");
        // The button labels and action commands are the same three strings, and foldChange
        // compares the stored value with exactly these strings. Renaming one here without changing
        // the model would make no branch match.
        addDialogComponent(new DialogComponentButtonGroup(
                new SettingsModelString(FoldChangeNodeModel.CFGKEY_NORMALISATION, FoldChangeNodeModel.DEFAULT_NORMALISATION),"Normalisation", false,
                new String[]{"log fold change","centering","(F - F_0) / F_0"}, new String[]{"log fold change","centering","(F - F_0) / F_0"}));

        // "local" recomputes the mean for each row's image. "global" computes it once from the
        // first row's image and reuses it for all rows.
        addDialogComponent(new DialogComponentButtonGroup(
                new SettingsModelString(FoldChangeNodeModel.CFGKEY_LOCGLOB, FoldChangeNodeModel.DEFAULT_LOCGLOB),"Scope", false,
                new String[] {"local","global"}, new String[]{"local","global"}));
       
        createNewGroup("Interval for computing the mean:");
        addDialogComponent(new DialogComponentLabel("Compute mean on interval starting at 'o' and lasting for 'x' frames."));
        // Offset and frame count together select frames offset to offset+frames-1 along the chosen
        // dimension; with the defaults 0 and 20 that is frames 0 to 19.
        addDialogComponent(new DialogComponentNumber(new SettingsModelInteger(FoldChangeNodeModel.CFGKEY_OFFSET,
                FoldChangeNodeModel.DEFAULT_OFFSET), "offset o: ", 1));
        addDialogComponent(new DialogComponentNumber(new SettingsModelInteger(FoldChangeNodeModel.CFGKEY_REF,
                FoldChangeNodeModel.DEFAULT_REF), "frames x: ", 1));
        closeCurrentGroup();
    }
}
