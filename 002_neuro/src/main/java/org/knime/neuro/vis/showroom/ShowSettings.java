/*
 * Mutable holder that passes display options and per-run data from the node model to the view
 * panel. Setters store the given lists and map by reference without copying, and getters hand back
 * the same objects, so changes made by either side are shared. Fields never set keep Java
 * defaults: zero, false or null.
 */
package org.knime.neuro.vis.showroom;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;

public final class ShowSettings {

	private int resizeFactor;

	/**
	 * Plain count set only through setStimuli; it is kept apart from stimulus_names and is not
	 * updated when that list changes.
	 */
	private int stimuli;

	private List<Integer> measurement_lengths;

	private List<String> stimulus_names;

	private List<Color> colorTable;

	private HashMap<Integer, String> componentNames;

	private boolean show_numbers;

	private boolean useStdDev;

	private String animalName;

	private int selectedDim;

	public String getAnimalName() {

		return this.animalName;
	}

	public List<Color> getColorTable() {

		return this.colorTable;
	}

	public HashMap<Integer, String> getComponentNames() {

		return this.componentNames;
	}

	public List<Integer> getMeasurementLengths() {

		return this.measurement_lengths;
	}

	public int getResizeFactor() {

		return this.resizeFactor;
	}

	public int getSelectedDim() {

		return this.selectedDim;
	}

	public List<String> getStimulusNames() {

		return this.stimulus_names;
	}

	public int getStimuli() {

		return this.stimuli;

	}

	/**
	 * Sets the flag that showGlumNumbers returns; the node model passes the dialog checkbox value
	 * here.
	 */
	public void glumNumbersVisible(final boolean visible) {

		this.show_numbers = visible;
	}

	public void setColorTable(final List<Color> colorTable) {
		this.colorTable = colorTable;
	}

	public void setComponentNames(final HashMap<Integer, String> componentNames) {
		this.componentNames = componentNames;
	}

	public void setMeasurementLengths(final List<Integer> measurement_lengths) {
		this.measurement_lengths = measurement_lengths;
	}

	public void setResizeFactor(final int resize) {
		this.resizeFactor = resize;
	}

	/**
	 * Stores the value that getSelectedDim returns.
	 */
	public void setSelecteDim(final int dim) {
		this.selectedDim = dim;
	}

	public void setUseStdDev(final boolean useStdDev) {
		this.useStdDev = useStdDev;
	}

	public void setStimuli(final int stimuli) {
		this.stimuli = stimuli;
	}

	public void setStimulusNames(final List<String> stimulusNames) {
		this.stimulus_names = stimulusNames;
	}

	public boolean showGlumNumbers() {

		return this.show_numbers;
	}

	public boolean useStdDev() {

		return this.useStdDev;
	}

}
