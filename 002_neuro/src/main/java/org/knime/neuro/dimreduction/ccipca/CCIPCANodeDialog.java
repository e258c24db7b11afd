package org.knime.neuro.dimreduction.ccipca;

import java.util.Arrays;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.DialogComponentStringSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * Settings are stored under the keys K, SAMPLESIZE, ZSCORE and SCORE of CCIPCANodeModel.
 */
public class CCIPCANodeDialog extends DefaultNodeSettingsPane{

	protected CCIPCANodeDialog(){
        super();
        
        this.createNewGroup("CCIPCA parameters");
        // number of components and expected number of pixels updated per frame
        addDialogComponent(new DialogComponentNumber(
        		new SettingsModelIntegerBounded(CCIPCANodeModel.CFGKEY_K,
        				CCIPCANodeModel.DEFAULT_K,1,Integer.MAX_VALUE),
        		"k (# principal components) :",/*step*/1, /*components*/ 5));
        
        addDialogComponent(new DialogComponentNumber(
        		new SettingsModelIntegerBounded(CCIPCANodeModel.CFGKEY_SAMPLESIZE,
        				CCIPCANodeModel.DEFAULT_SAMPLESIZE,1,Integer.MAX_VALUE),
        		"sample size (pixels per frame) :",/*step*/1, /*components*/ 5));
        this.closeCurrentGroup();
        
        this.createNewGroup("preprocessing and sampling");
        addDialogComponent(new DialogComponentBoolean(
        		new SettingsModelBoolean(CCIPCANodeModel.CFGKEY_ZSCORE,
        				CCIPCANodeModel.DEFAULT_ZSCORE),
        		"z-score each frame"));
        // pixel scores the sample is drawn with: squared values or neighbour correlations
        addDialogComponent(new DialogComponentStringSelection(
        		new SettingsModelString(CCIPCANodeModel.CFGKEY_SCORE,
        				CCIPCANodeModel.DEFAULT_SCORE),
        		"pixel scores :", Arrays.asList(CCIPCANodeModel.SCORES)));
        this.closeCurrentGroup();
    }
		
		
}
