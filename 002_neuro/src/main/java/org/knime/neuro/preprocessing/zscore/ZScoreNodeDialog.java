/*
 * Builds the ZScore dialog in three groups: an image column picker, a dimension selector and two
 * radio groups for scope and normalisation. Each component is bound to a settings model keyed by a
 * constant of ZScoreNodeModel, so a value picked here is stored under the key the model loads it
 * from.
 */
package org.knime.neuro.preprocessing.zscore;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButtonGroup;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusValue;
import org.knime.knip.base.node.dialog.DialogComponentDimSelection;
import org.knime.knip.base.node.nodesettings.SettingsModelDimSelection;

/**
 * <code>NodeDialog</code> for the "ZScore" Node.
 * Normalises images by their z-score (or centres them) along a chosen dimension.
 */
public class ZScoreNodeDialog extends DefaultNodeSettingsPane {

    /**
     * New pane for configuring the node.
     */
    protected ZScoreNodeDialog() {
        super();

        createNewGroup("Choose image column for the ZScore");
        // Port 0's columns are listed, and only those holding ImgPlusValue cells can be picked.
        // The empty default names no column.
        addDialogComponent(new DialogComponentColumnNameSelection(
                new SettingsModelString(ZScoreNodeModel.CFG_COLUMN, ""),
                "", 0, new Class[] {ImgPlusValue.class}));
        closeCurrentGroup();

        createNewGroup("work on dimension:");
        // The two trailing numbers are the least and most dimensions that may be chosen, so
        // exactly one dimension is picked, starting from DEFAULT_DIM.
        addDialogComponent(new DialogComponentDimSelection(new SettingsModelDimSelection(
                ZScoreNodeModel.CFGKEY_DIM, new String[]{ZScoreNodeModel.DEFAULT_DIM}),
                "dimension", 1, 1));
        closeCurrentGroup();

        createNewGroup("Options");
        // The action commands are the strings "true" and "false" the model compares against.
        addDialogComponent(new DialogComponentButtonGroup(
                new SettingsModelString(ZScoreNodeModel.CFGKEY_GLOBAL, ZScoreNodeModel.DEFAULT_GLOBAL), "Scope", false,
                new String[]{"global", "individual"}, new String[]{"true", "false"}));
        // The false argument lays the two buttons side by side. The first label, "z-score", stores
        // "true", and "centering only" stores "false".
        addDialogComponent(new DialogComponentButtonGroup(
                new SettingsModelString(ZScoreNodeModel.CFGKEY_ZSCORE, ZScoreNodeModel.DEFAULT_ZSCORE), "Normalisation", false,
                new String[]{"z-score", "centering only"}, new String[]{"true", "false"}));
        closeCurrentGroup();
    }
}
