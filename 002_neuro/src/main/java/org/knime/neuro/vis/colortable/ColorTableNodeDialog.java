package org.knime.neuro.vis.colortable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.java.dev.designgridlayout.DesignGridLayout;
import net.java.dev.designgridlayout.LabelAlignment;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;

/**
 * 
 * 
 * ChangeListener to react on change of the spinner, colorsliders and radiobuttons
 * ActionListener to react on the JFileChooser
 * 
 */
public class ColorTableNodeDialog extends NodeDialogPane implements ActionListener, ChangeListener {
	
	// components for selection of own colortable or example colortable
	private ButtonGroup bg_LoadDefine = new ButtonGroup();
	// components for start or end color selection
	private ButtonGroup bg_SOE = new ButtonGroup();
	
	// initial value of amount of colors
	private int amountOfColors = ColorTableNodeModel.DEFAULT_NCOLORS;
	
	// amount of colors for colortable
	private JSpinner js_AmountOfColors = new JSpinner();
	// JRadioButton respectively JTextField + JButton for loading of example colortable
	private JRadioButton jr_LoadColorTable = new JRadioButton("Load color table from File:", true);
	private JTextField jt_LoadColorTable = new JTextField();
	private JButton jb_LoadColorTable = new JButton("Load ...");
	// JRadioButtons respectively JSlider + JButton to define own colortable 
	private JRadioButton jr_DefineColorTable = new JRadioButton("Define own table:");
	/**
	 * The slider range 0 to 255 matches the int component range of java.awt.Color.
	 */
	private JSlider js_Red = new JSlider(0,255);
	private JSlider js_Green = new JSlider(0,255);
	private JSlider js_Blue = new JSlider(0,255);
	private JRadioButton jr_Start = new JRadioButton("start", true), jr_End = new JRadioButton("end");
	
	private Color startColor = new Color(0, 0, 0);
	private Color endColor = new Color(0, 0, 0);
	
	/**
	 * This table is regenerated in place on every change, and its array is handed to jp_ColorBar.
	 */
	private ColorTable colorTable = new ColorTable();
	private ColorTablePanel jp_ColorBar = new ColorTablePanel();
	
    // the cached settings
    private final SettingsModelIntegerBounded nColors =
        new SettingsModelIntegerBounded("nrColors", ColorTableNodeModel.DEFAULT_NCOLORS, 2, Integer.MAX_VALUE);
    private final SettingsModelBoolean load_colortable =
        new SettingsModelBoolean("loadctFromFile", true);
    private final SettingsModelString colortable_filename =
        new SettingsModelString("ctFileName", "");
    // start_color + end_color save the last selected color from the red green and blue selection
    private final SettingsModelIntegerBounded start_color =
        new SettingsModelIntegerBounded("startColor", 0, 0, Integer.MAX_VALUE);
    /**
     * start_color and end_color hold colors packed by colorToInt as 0xRRGGBB, so the value always
     * lies within 0 to 0xFFFFFF.
     */
    private final SettingsModelIntegerBounded end_color =
        new SettingsModelIntegerBounded("endColor", 0, 0, Integer.MAX_VALUE);

    
    
    /**
     * creates and arranges the dialog panel with all the components
     */
    protected ColorTableNodeDialog() {
    	
        // ColorSettings Panel with components
        final JPanel jp_ColorSettings = new JPanel();
        final DesignGridLayout cSlayout = new DesignGridLayout(jp_ColorSettings);
        cSlayout.labelAlignment(LabelAlignment.RIGHT);
        
        // set up Amount of Colors Spinner and add action listener
        js_AmountOfColors.setModel(new SpinnerNumberModel(ColorTableNodeModel.DEFAULT_NCOLORS, 2, Integer.MAX_VALUE, 1));
        // The spinner default of 4096 and minimum of 2 match nColors and the initial
        // amountOfColors. A minimum of 2 keeps the gradient's start and end in separate slots.
        js_AmountOfColors.addChangeListener(this);
        
        // set up actions for load colortable button
        jb_LoadColorTable.setActionCommand("ColorTable");
        jb_LoadColorTable.addActionListener(this);
        
        // add buttons to buttongroup(s) and add actionlistener(s)
        bg_LoadDefine.add(jr_LoadColorTable);
        bg_LoadDefine.add(jr_DefineColorTable);
        // Radio buttons report through ChangeListener, so stateChanged also sees rollover and
        // arming changes and has to filter them.
        jr_LoadColorTable.addChangeListener(this);
        jr_LoadColorTable.setActionCommand("table");
        jr_DefineColorTable.addChangeListener(this);
        jr_DefineColorTable.setActionCommand("define");
        
        // set up slider and add changelistener(s)
        js_Red.setBackground(Color.RED);
	    // Snapping with a minor spacing of 1 keeps every integer reachable. A major spacing of 51
	    // labels 0, 51 and so on up to 255.
	    js_Red.setMinorTickSpacing(1);
	    js_Red.setMajorTickSpacing(51);
	    js_Red.setPaintTicks(true);
	    js_Red.setSnapToTicks(true);
	    js_Red.setPaintLabels(true);
	    js_Red.addChangeListener(this);
        
	    js_Green.setBackground(Color.GREEN);
	    js_Green.setMinorTickSpacing(1);
	    js_Green.setMajorTickSpacing(51);
	    js_Green.setPaintTicks(true);
	    js_Green.setSnapToTicks(true);
	    js_Green.setPaintLabels(true);
	    js_Green.addChangeListener(this);
	    
	    js_Blue.setBackground(Color.BLUE);
	    js_Blue.setForeground(Color.WHITE);
	    js_Blue.setMinorTickSpacing(1);
	    js_Blue.setMajorTickSpacing(51);
	    js_Blue.setPaintTicks(true);
	    js_Blue.setSnapToTicks(true);
	    js_Blue.setPaintLabels(true);
	    js_Blue.addChangeListener(this);
	    
	    // add start / end radiobuttons to buttongroup + actionlistener
	    bg_SOE.add(jr_Start);
	    bg_SOE.add(jr_End);
	    jr_Start.addChangeListener(this);
	    jr_Start.setActionCommand("start");
	    jr_End.addChangeListener(this);
	    jr_End.setActionCommand("end");
	    
	    // set up colortable
        jp_ColorBar.setPreferredSize(new Dimension(40,150));
	    
    	// Add red green blue slider start end radiobuttons and colorbar panel
        cSlayout.row().grid(new JLabel("Amount of colors:")).add(new JComponent[]{js_AmountOfColors}).empty(3);
	    cSlayout.emptyRow();
	    cSlayout.row().grid().add(jr_LoadColorTable, 2).empty(2);
	    cSlayout.row().grid().add(jt_LoadColorTable, 3).add(new JComponent[]{jb_LoadColorTable});
	    cSlayout.emptyRow();
	    cSlayout.row().grid().add(new JComponent[]{jr_DefineColorTable}).empty(3);
	    cSlayout.row().grid().add(js_Red, 2).add(new JComponent[]{jr_Start}).add(new JComponent[]{jp_ColorBar});
	    cSlayout.row().grid().add(js_Green, 2).empty().spanRow();
	    cSlayout.row().grid().add(js_Blue, 2).add(new JComponent[]{jr_End}).spanRow();

	    this.addTabAt(0, "Color Settings", jp_ColorSettings);
	    
    }
    
    
    /* (non-Javadoc)
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    @Override
    public void stateChanged(ChangeEvent e) {
    
    	// when sliders react on changes
    	if(e.getSource() instanceof JSlider) {
    		// prevents calling the method if someone is still moving a slider
    		JSlider source = (JSlider)e.getSource();
            // Rebuilding waits until the drag ends, so the whole table is not rebuilt for each
            // intermediate value.
            if (!source.getValueIsAdjusting()) {
            	// The start/end radio choice decides which color the sliders edit.
            	if (jr_Start.isSelected()) {
    				startColor = new Color(js_Red.getValue(), js_Green.getValue(), js_Blue.getValue());
    			} else {
    				endColor = new Color(js_Red.getValue(), js_Green.getValue(), js_Blue.getValue());
    			}
            	// create new colortable + generate + set colorbar with it
    			colorTable.generateOwnGradientColorTable(startColor, endColor, amountOfColors);
    			jp_ColorBar.setColorTable(colorTable.getColorTable());
            }
    	}
    	
    	// when spinner value changes
    	if(e.getSource() instanceof JSpinner) {
    		JSpinner source = (JSpinner)e.getSource();
    		// In load mode the spinner is disabled, so the setValue from
    		// setMaxColorNumbersFromFile does not call setColorTableFromFile again.
    		if(source.isEnabled()) {
                amountOfColors = Integer.parseInt(js_AmountOfColors.getValue().toString());
        		if(jr_LoadColorTable.isSelected()) {
        			// load colortable from file or generate new colortable of size
        			setColorTableFromFile();
        		} else {
        			colorTable.generateOwnGradientColorTable(startColor, endColor, amountOfColors);
        		}
        		jp_ColorBar.setColorTable(colorTable.getColorTable());
    		}
    	}
    	// set values and whole stuff when one of the radiobuttons was pressed
    	if (e.getSource() instanceof JRadioButton) {
    		JRadioButton source = (JRadioButton)e.getSource();
    		// Acts only on a press that leaves the button selected. Other model changes, such as
    		// rollover, are ignored.
    		if(source.getModel().isPressed() && source.getModel().isSelected()) {
    			setInitalValues();
    		}
    	}
    }
    
    /**
     * loads the colortable from file
     * if it fails an error message is shown and the amount of colors is read from the file
     *
     * checks if a filename exists + if the colortable from file could be really loaded from file,
     * otherwise message box with error message is shown
     */
    private void setColorTableFromFile() {
    	try {
    		// An empty filename leaves the current table and color bar untouched.
    		if(!colortable_filename.getStringValue().equals("")) {
    			colorTable.readColorTableFromFile(colortable_filename.getStringValue());
    			jp_ColorBar.setColorTable(colorTable.getColorTable());
    		} 
		} catch (IOException e1) {
			// The message has no parent window. Counting the matching lines then puts the usable
			// amount into the spinner.
			JOptionPane.showMessageDialog(null, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			setMaxColorNumbersFromFile();
		}
    }

    /**
     * sets all components correct
     */
    private void setInitalValues() {
    	
    	// Both modes end with the color bar rebuilt: load mode rereads the file, and define mode
    	// regenerates the gradient.
    	jr_LoadColorTable.setEnabled(true);
    	jr_DefineColorTable.setEnabled(true);
    	if(jr_LoadColorTable.isSelected()) {
    		// loading from file is selected
    		jt_LoadColorTable.setEnabled(true);
    		jb_LoadColorTable.setEnabled(true);
    		
    		js_Red.setEnabled(false);
    		js_Green.setEnabled(false);
    		js_Blue.setEnabled(false);
    		jr_Start.setEnabled(false);
    		jr_End.setEnabled(false);
    		// In load mode the file decides the number of colors.
    		js_AmountOfColors.setEnabled(false);
    		
    		setColorTableFromFile();
    		
    	} else {
    		// defining colortable is selected
    		js_AmountOfColors.setEnabled(true);
    		jt_LoadColorTable.setEnabled(false);
    		jb_LoadColorTable.setEnabled(false);
    		
    		js_Red.setEnabled(true);
    		js_Green.setEnabled(true);
    		js_Blue.setEnabled(true);
    		jr_Start.setEnabled(true);
    		jr_End.setEnabled(true);

    		// Each setValue below fires stateChanged when the value changes, and that rebuilds the
    		// selected color from all three sliders as they stand at that moment. The color is
    		// read once before, so after the last slider it is rebuilt unchanged.
    		Color color = jr_Start.isSelected() ? startColor : endColor;
    		js_Red.setValue(color.getRed());
    		js_Green.setValue(color.getGreen());
    		js_Blue.setValue(color.getBlue());
    		colorTable.generateOwnGradientColorTable(startColor, endColor, amountOfColors);

			jp_ColorBar.setColorTable(colorTable.getColorTable());
    	}
    }
    
    /**
     * reads amount of color entries from colortable file and sets it to the spinner
     */
    private void setMaxColorNumbersFromFile() {
        FileReader fr = null;
		try {
			fr = new FileReader(colortable_filename.getStringValue());
		} catch (FileNotFoundException e1) {
			// A missing file keeps the count the spinner shows.
			amountOfColors = Integer.parseInt(js_AmountOfColors.getValue().toString());
			return;
		}

        BufferedReader br = new BufferedReader(fr);
    
        // for pattern matching
        Pattern numbers = Pattern.compile("[0-9]+[\t][0-9]+[\t][0-9]+");
        
        // "" never matches, so the first pass only reads the first line. Only matching lines are
        // counted, unlike readColorTableFromFile, which counts every line.
        String line = "";
        
        // read amount of entries in colortable
        int aoc = 0;
        while(line!=null) {
            if(numbers.matcher(line).matches()) {
            	aoc++;
            }
			try {
				line=br.readLine();
			} catch (IOException e) {
				// A read error keeps the count reached so far.
				break;
			}
        }
        
        try {
            br.close();
            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The spinner and the gradient need at least two colors.
        amountOfColors = Math.max(aoc, 2);
        js_AmountOfColors.setValue(amountOfColors);
    }

    //-------------------------------------------------------------------------------------------//
    
    
    /**
     * called by knime workflow
     * loads the dialog settings
     * 
     * calls init values, restores dialog
     * 
     * @see org.knime.core.node.NodeDialogPane#loadSettingsFrom(org.knime.core.node.NodeSettingsRO, org.knime.core.node.port.PortObjectSpec[])
     */
    @Override
    public void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs) {
        try {
			this.nColors.loadSettingsFrom(settings);
			this.load_colortable.loadSettingsFrom(settings);
			this.colortable_filename.loadSettingsFrom(settings);
			this.start_color.loadSettingsFrom(settings);
			this.end_color.loadSettingsFrom(settings);
		} catch (InvalidSettingsException e) {
			// The checked exception is rethrown as unchecked, and the cause is not attached.
			throw new RuntimeException("Couldn't load earlier settings");
		}
		// Colors are restored before any table is built, because both branches below and
		// setInitalValues use them.
		startColor = intToColor(start_color.getIntValue());
		endColor = intToColor(end_color.getIntValue());
		jt_LoadColorTable.setText(colortable_filename.getStringValue());
		js_AmountOfColors.setValue(nColors.getIntValue());
		// The spinner's stateChanged reads the spinner value directly, not this field.
		amountOfColors = nColors.getIntValue();
		if(load_colortable.getBooleanValue()) {
			jr_LoadColorTable.setSelected(true);
			setColorTableFromFile();
		} else {
			jr_DefineColorTable.setSelected(true);
			colorTable.generateOwnGradientColorTable(startColor, endColor, amountOfColors);
			jp_ColorBar.setColorTable(colorTable.getColorTable());
		}
		// Runs after the mode is selected, so enabled states and slider positions follow the
		// loaded mode. In load mode the file is read a second time.
		setInitalValues();
    }

    /**
     * called by knime workflow
     * saves the dialog settings 
     * (amount of colors, filename, load colortable true/false, start-, endcolor)
     * @see org.knime.core.node.NodeDialogPane#saveSettingsTo(org.knime.core.node.NodeSettingsWO)
     */
    @Override
    public void saveSettingsTo(final NodeSettingsWO settings) {
    	// The spinner, not amountOfColors, is what gets saved. In load mode
    	// setMaxColorNumbersFromFile may have set it.
    	nColors.setIntValue(Integer.parseInt(js_AmountOfColors.getValue().toString()));
    	nColors.saveSettingsTo(settings);
    	load_colortable.setBooleanValue(jr_LoadColorTable.isSelected());
    	load_colortable.saveSettingsTo(settings);
    	// The text field contents are saved, so a path typed by hand is kept even though only the
    	// file chooser updates colortable_filename beforehand.
    	colortable_filename.setStringValue(jt_LoadColorTable.getText());
    	colortable_filename.saveSettingsTo(settings);
    	start_color.setIntValue(colorToInt(startColor));
    	start_color.saveSettingsTo(settings);
    	end_color.setIntValue(colorToInt(endColor));
    	end_color.saveSettingsTo(settings);
    }
    
    
    /**
     * convenience function
     * gets the RGB value of a color
     * 
     * @param color color from which the RGB value shall be calculated
     * @return rgb value of the color
     */
    public int colorToInt(Color color) {
    	int red, green, blue;
    	// The byte cast sign-extends values of 128 and above, and the masks below strip that
    	// again. Example: red 200 becomes -56, shifts to 0xFFC80000 and masks to 0x00C80000.
    	red = (byte) color.getRed();
    	green = (byte) color.getGreen();
    	blue = (byte) color.getBlue();
    	return ((red << 16) & 0x00FF0000) | ((green << 8) & 0x0000FF00) | (blue & 0x000000FF);
    }
    
    /**
     * convenience function
     * 
     * calculates the color of a rgb value
     * @param color rgb value
     */
    public Color intToColor(int color) {
    	// This is the inverse of colorToInt. The top byte is ignored, so any int gives a valid
    	// color.
    	int red = (color & 0x00FF0000) >>> 16;
    	int green = (color & 0x0000FF00) >>> 8;
    	int blue = color & 0x000000FF;
    	return new Color(red, green, blue);    	
    }


	/**
	 * reacts on the action of the JFileChooser
	 * sets filename for loading colortable and loads and shows the colortable from the chosen file
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		
		if(event.getActionCommand()=="ColorTable") {
			JFileChooser jfc = new JFileChooser();
        	jfc.setDialogTitle("Select color table file ...");
        	jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        	int checkvalue = jfc.showOpenDialog(jfc);
        	if (checkvalue==JFileChooser.APPROVE_OPTION) {
        		// setColorTableFromFile reads the model, not the text field, so the model is
        		// updated before the load.
        		colortable_filename.setStringValue(jfc.getSelectedFile().toString());
        		jt_LoadColorTable.setText(jfc.getSelectedFile().toString());
        		setColorTableFromFile();
        	}
		}
	}
}
