/*
 * Builds the settings dialog for the sampling PCA node in two groups. The first group holds the
 * number of components, the precision and the iteration limit. The second group offers an exact or
 * approximate choice plus a sampling rate. Each setting is stored under a key taken from
 * SamplingPCANodeModel. A listener keeps the sampling-rate field enabled only while the
 * approximate choice is active.
 */
package org.knime.neuro.dimreduction.samplingpca;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButtonGroup;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelDoubleBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public class SamplingPCANodeDialog extends DefaultNodeSettingsPane{

	/**
	 * Holds the string "true" or "false" from the button action commands; it is a field so that
	 * the listener below can read it.
	 */
	private SettingsModelString exact = new SettingsModelString(SamplingPCANodeModel.CFGKEY_EXACT,SamplingPCANodeModel.DEFAULT_EXACT);
	/**
	 * The sampling rate is bounded to [0, 1]; it is a field so that the listener can enable or
	 * disable it.
	 */
	private SettingsModelDoubleBounded sampling_rate = new SettingsModelDoubleBounded(SamplingPCANodeModel.CFGKEY_SAMPLINGRATE, SamplingPCANodeModel.DEFAULT_SAMPLINGRATE, 0.0, 1.0);
	
	protected SamplingPCANodeDialog(){
        super();
        
        this.createNewGroup("PCA parameters");
        // number of components, precision and maximum number of iterations
        addDialogComponent(new DialogComponentNumber(
        		new SettingsModelIntegerBounded(SamplingPCANodeModel.CFGKEY_K,SamplingPCANodeModel.DEFAULT_K,1,Integer.MAX_VALUE),
        		"k (# principal components) :",/*step*/1, /*components*/ 5));
        
        addDialogComponent(new DialogComponentNumber(
        		new SettingsModelDoubleBounded(SamplingPCANodeModel.CFGKEY_PRECISION,SamplingPCANodeModel.DEFAULT_PRECISION,0,1),
        		"precision :", /*step*/0.01, /*components*/ 10));
        
        addDialogComponent(new DialogComponentNumber(
        		new SettingsModelIntegerBounded(SamplingPCANodeModel.CFGKEY_MAXITER,SamplingPCANodeModel.DEFAULT_MAXITER,1,Integer.MAX_VALUE),
        		"max. iterations :",/*step*/1, /*components*/ 5));
        this.closeCurrentGroup();
        
        this.createNewGroup("type of PCA");
        // types of PCA: exact, approximate (sampling)
        final String[] btlabels = new String[]{"exact","approximate"};
        // The commands pair by position with the labels, so "exact" stores "true" and
        // "approximate" stores "false".
        final String[] actioncmd = new String[]{"true","false"};
        final DialogComponentButtonGroup dcbg1 = new DialogComponentButtonGroup(this.exact,"",true,btlabels,actioncmd); 
        addDialogComponent(dcbg1);     
        addDialogComponent(new DialogComponentNumber(
        		this.sampling_rate,
        		"sampling rate s:",/*step*/0.01, /*components*/ 5));
        this.closeCurrentGroup();

        this.exact.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
            	// Boolean.valueOf returns true only for "true", ignoring case. So "false" or null
            	// enables the rate field, and "true" disables it.
            	sampling_rate.setEnabled(!(Boolean.valueOf(exact.getStringValue()))); 
            }
        });
        
        
    }
		
		
}
