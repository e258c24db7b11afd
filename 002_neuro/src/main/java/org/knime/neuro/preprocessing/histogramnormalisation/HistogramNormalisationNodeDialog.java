/*
 * Builds the node's settings dialog as one group of two radio buttons, bound to a string setting
 * under the model's key and default.
 */
package org.knime.neuro.preprocessing.histogramnormalisation;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButtonGroup;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class  HistogramNormalisationNodeDialog extends DefaultNodeSettingsPane{

	protected HistogramNormalisationNodeDialog() {
		super();
		
        createNewGroup("Histogram normalisation:");
        String[] btlabels = {"histogram equalisation (imagewise)","histogram matching (all images to first)"};
        // Choosing a button stores its action command, and HistogramNormalisation compares the
        // setting against exactly these two strings.
        String[] actioncmd = {"equalise","match"};
        DialogComponentButtonGroup dcbg1 = new DialogComponentButtonGroup(new SettingsModelString(HistogramNormalisationNodeModel.CFGKEY_HIST,HistogramNormalisationNodeModel.DEFAULT_HIST),"",true,btlabels,actioncmd);
        addDialogComponent(dcbg1);
        closeCurrentGroup();
        
        
    }
	
}
