/*
 * Swing settings dialog for the VWS reader node: the user picks a .log or .vws file, which is
 * scanned for its image sizes. The sizes fill a list whose selection sets the preset width and
 * height, and a checkbox sets the ratio flag. Listener callbacks write into the settings models as
 * the user acts, while saveSettingsTo also copies the path text field, so typed paths are kept,
 * before saving all five models. loadSettingsFrom restores the models and rebuilds the list and
 * its selection from the saved strings.
 */
package org.knime.neuro.movie.vwsreader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.java.dev.designgridlayout.DesignGridLayout;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;
import org.knime.core.node.port.PortObjectSpec;

public class VWSReaderNodeDialog extends NodeDialogPane implements ActionListener, ListSelectionListener
{
	
	private JTextField jtf_path = null; 
	private JList jli_dim = null;
	private JCheckBox jcb_ratio = null;
	
	private final SettingsModelString pathfilename = 
			new SettingsModelString("INPUTFILE", "");
	/**
	 * Width and height of 0 mean no size is chosen yet; the bounds reject negative values.
	 */
	private final SettingsModelIntegerBounded width = 
			new SettingsModelIntegerBounded("PRESET_WIDTH", 0, 0, Integer.MAX_VALUE);
	private final SettingsModelIntegerBounded height =
			new SettingsModelIntegerBounded("PRESET_HEIGHT", 0, 0, Integer.MAX_VALUE);
	private final SettingsModelBoolean ratio = new SettingsModelBoolean("RATIOS", true);
	private final SettingsModelStringArray dimension = new SettingsModelStringArray("DIMENSION", VWSReaderNodeModel.DEFAULT_DIMENSION);

	

    /**
     * Builds one tab with three grid rows; the dialog listens to the button, the checkbox and the
     * size list.
     */
    protected VWSReaderNodeDialog() 
    {

		jtf_path = new JTextField();
		final JButton jb_choosepath = new JButton("Choose ..."); 
		jb_choosepath.setActionCommand("path");
		jb_choosepath.addActionListener(this);
		
		jli_dim = new JList(new DefaultListModel());
		jli_dim.addListSelectionListener(this);
		final JScrollPane jsp_dim = new JScrollPane(jli_dim);
		
		jcb_ratio = new JCheckBox("return ratios (if matching 340nm /380 nm measurements are available)");
		jcb_ratio.setActionCommand("ratio");
		jcb_ratio.addActionListener(this);

		final JPanel jp_DefaultSettings = new JPanel();
		final DesignGridLayout layout = new DesignGridLayout(jp_DefaultSettings);
		
		layout.row().grid().add(new JLabel("File and Pathname: ")).add(jtf_path,2).add(jb_choosepath);
		layout.row().grid().add(new JLabel("Choose image size: ")).add(jsp_dim).empty(2);
		layout.row().grid().add(new JLabel("Calculate Ratio: ")).add(jcb_ratio,3);

        this.addTabAt(0, "Default Settings", jp_DefaultSettings);

    }
    
    /**
     * Turns each row {a, b, c} into "a x b (c)", such as {512, 256, 3} into "512 x 256 (3)";
     * valueChanged depends on this spacing.
     */
    private String[] getDim(File pathfilename)
    {    	
    	int[][] arr = VWS_LOG_Reader.getAmountOfSizeAndMeasurements(pathfilename);
  	  	String[] dim = new String[arr.length];
  	  	for (int i = 0; i < dim.length; i++)
  	  	{
  	  		dim[i] = arr[i][0]+" x "+arr[i][1]+" ("+arr[i][2]+")";
  	  	}
  	  	return dim;
    }
    
    /**
     * Only the path is taken from a widget here; the other models were kept current by the
     * listeners.
     */
    protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException 
    {

		pathfilename.setStringValue(jtf_path.getText());
		pathfilename.saveSettingsTo(settings);
		width.saveSettingsTo(settings);
		height.saveSettingsTo(settings);
		ratio.saveSettingsTo(settings);
		dimension.saveSettingsTo(settings);
    }
    
    /**
     * The list is rebuilt from the saved strings without reading the file again, so it shows the
     * sizes from when the file was chosen.
     */
    protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
    {

	    try
	    {
	
			pathfilename.loadSettingsFrom(settings);
			width.loadSettingsFrom(settings);
			height.loadSettingsFrom(settings);
			ratio.loadSettingsFrom(settings);
			dimension.loadSettingsFrom(settings);
			
			jtf_path.setText(pathfilename.getStringValue());
			updateList(dimension.getStringArrayValue());
			// A width of 0 leaves the list unselected; otherwise the first entry containing "width
			// x height" is selected, which fires valueChanged with the same values.
			if (width.getIntValue() > 0)
			{
				for (String value : dimension.getStringArrayValue())
				{
					if (value.contains(Integer.toString(width.getIntValue()) + " x " + Integer.toString(height.getIntValue())))
					{
						jli_dim.setSelectedValue(value, true);
						break;
					}
				}
			}
			jcb_ratio.setSelected(ratio.getBooleanValue());
			
	    }
		catch (InvalidSettingsException e)
		{
		    // A failed load is only logged, and the widgets keep their previous contents.
		    System.out.println("PSTReader: Couldn't load old settings");
		    e.printStackTrace();
	    }
    }

	@Override
	public void actionPerformed(ActionEvent arg0) 
	{
		// The chooser opens at the stored path; a cancelled dialog changes nothing.
		if (arg0.getActionCommand() == "path")
		{
			JFileChooser jfc = new JFileChooser(pathfilename.getStringValue());

			jfc.setFileFilter(new FileNameExtensionFilter("Container file", "log", "vws"));
			
			jfc.setDialogTitle("Select .log or .vws file ...");
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int checkvalue = jfc.showOpenDialog(jfc);
			if (checkvalue == JFileChooser.APPROVE_OPTION)
			{
				pathfilename.setStringValue(jfc.getSelectedFile().toString());
				jtf_path.setText(jfc.getSelectedFile().toString());
				// A new file replaces the entries, and width and height return to 0 (the file's
				// first size) until an entry is selected.
				String[] tmp = getDim(jfc.getSelectedFile());
				updateList(tmp);
				dimension.setStringArrayValue(tmp);
				width.setIntValue(0);
				height.setIntValue(0);
			}
			
		}else if (arg0.getActionCommand() == "ratio")
		{
			// Mirrors the checkbox state into the ratio model.
			if (jcb_ratio.isSelected())
				ratio.setBooleanValue(true);
			else
				ratio.setBooleanValue(false);
		}
		
	}

	@Override
	public void valueChanged(ListSelectionEvent arg0) 
	{
        // Skips events fired during a drag and empty selections, such as the one updateList's
        // clear causes.
        if (!arg0.getValueIsAdjusting() && arg0.getSource().equals(jli_dim) && !jli_dim.isSelectionEmpty())
        {
        	// entries have the form "<width> x <height> (<count>)"
        	String[] values = jli_dim.getSelectedValue().toString().split(" ");
        	width.setIntValue(Integer.parseInt(values[0]));
        	height.setIntValue(Integer.parseInt(values[2]));
        }		
	}
	
	/**
	 * Replaces all entries in the given order; clearing also drops any selection.
	 */
	private void updateList(String[] list)
	{
		DefaultListModel dlm = (DefaultListModel) jli_dim.getModel();
		dlm.clear();
		for (int i=0; i< list.length; i++)
		{
			dlm.addElement(list[i]);
		}
	}
}
