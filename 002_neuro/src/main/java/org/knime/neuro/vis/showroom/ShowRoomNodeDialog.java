/*
 * Swing settings dialog for the show-room node, with one "Default Settings" tab holding a spinner
 * for the resize factor and a checkbox for glomerulus numbers. Loading copies stored values
 * through two settings models into the widgets. Saving reads the widgets back into those models
 * and writes them under the same keys the node model reads, so keys and bounds here must stay in
 * step with ShowRoomNodeModel.
 */
package org.knime.neuro.vis.showroom;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.java.dev.designgridlayout.DesignGridLayout;
import net.java.dev.designgridlayout.LabelAlignment;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.port.PortObjectSpec;

public class ShowRoomNodeDialog extends NodeDialogPane {

	private JSpinner js_ResizeFactor = new JSpinner();

	private JCheckBox jc_StdDev = new JCheckBox("Scale");

	private JCheckBox jc_DisplayGlumNr = new JCheckBox();

	/**
	 * Bounded to 1 through Integer.MAX_VALUE, the same bounds the node model uses for this key.
	 */
	private final SettingsModelIntegerBounded resizeFactor = new SettingsModelIntegerBounded(ShowRoomNodeModel.CFGKEY_RESIZE,
			ShowRoomNodeModel.DEFAULT_RESIZE, 1, Integer.MAX_VALUE);

	private final SettingsModelBoolean numbers = new SettingsModelBoolean(ShowRoomNodeModel.CFGKEY_NUMBERS,
			ShowRoomNodeModel.DEFAULT_NUMBERS);

	protected ShowRoomNodeDialog() {

		JPanel jp_DefaultSettings = new JPanel();

		DesignGridLayout dSlayout = new DesignGridLayout(jp_DefaultSettings);
		dSlayout.labelAlignment(LabelAlignment.RIGHT);

		dSlayout.row().grid(new JLabel("Resize factor:")).add(js_ResizeFactor).empty(3);
		dSlayout.row().grid(new JLabel("Display glomerulus numbers:")).add(jc_DisplayGlumNr);

		addTabAt(0, "Default Settings", jp_DefaultSettings);

	}

	@Override
	public void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs) {

		// A failed load is only printed, and the widgets then show whatever values the settings
		// models currently hold.
		try {
			this.resizeFactor.loadSettingsFrom(settings);
			this.numbers.loadSettingsFrom(settings);
		} catch (InvalidSettingsException e) {
			e.printStackTrace();
		}
		js_ResizeFactor.setValue(resizeFactor.getIntValue());
		jc_DisplayGlumNr.setSelected(numbers.getBooleanValue());

	}

	@Override
	public void saveSettingsTo(final NodeSettingsWO settings) {

		// The spinner value is read through its string form, so it must parse as an int.
		resizeFactor.setIntValue(Integer.parseInt(js_ResizeFactor.getValue().toString()));
		this.resizeFactor.saveSettingsTo(settings);
		this.numbers.setBooleanValue(jc_DisplayGlumNr.isSelected());
		this.numbers.saveSettingsTo(settings);
	}

	/**
	 * Packs RGB into 0xRRGGBB. The masks strip the sign extension left by the byte casts: red 200
	 * becomes byte -56, and (-56 << 16) & 0xff0000 is 0xC80000.
	 */
	public int colorToInt(final Color color) {
		final byte red = (byte) color.getRed();
		final byte green = (byte) color.getGreen();
		final byte blue = (byte) color.getBlue();

		return ((red << 16) & 0xff0000) | ((green << 8) & 0x00ff00) | (blue & 0x0000ff);
	}

	/**
	 * Inverse of colorToInt, so 0xC80A05 yields red 200, green 10 and blue 5; bits above bit 23
	 * are ignored.
	 */
	public Color intToColor(final int color) {
		final int red = (color & 0x00ff0000) >>> 16;
		final int green = (color & 0x0000ff00) >>> 8;
		final int blue = (color & 0x000000ff);

		return new Color(red, green, blue);
	}

}
