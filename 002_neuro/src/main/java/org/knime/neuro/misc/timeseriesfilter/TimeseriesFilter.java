/*
 * Decides which labelled regions of a label map pass a size and roundness test, and renumbers the
 * ones that pass. The constructor splits the map into one mask per time-series column and scores
 * each mask with ShapeFilter. It records the kept zero-based indices in include and their new
 * one-based labels in new_names, with the two lists matched by position. change_map and the
 * getters then read those two lists.
 */
package org.knime.neuro.misc.timeseriesfilter;

import cern.colt.matrix.DoubleMatrix2D;

import java.util.ArrayList;
import java.util.List;

public class TimeseriesFilter {
	
	private List<Integer> include;
	private List<Integer> include_map;
	private List<Integer> new_names;
	private int timepoints;
	private int height;
	private int width;
	private double size_threshold;
	private double circularity_threshold;
	
	public TimeseriesFilter(DoubleMatrix2D timeseries, DoubleMatrix2D map, int h, int w, int size_t, double circularity_t) {
		
		this.height = h; 
		this.width = w;
		this.timepoints = timeseries.rows();
		size_threshold = size_t;
		circularity_threshold = circularity_t;
		include = new ArrayList<Integer>();
		new_names = new ArrayList<Integer>();
		
		// Step 1: read in Matrix, separate by columns (time series), track all non-zero variables
		
		List<int[][]> components = new ArrayList<int[][]>();
		 
		for (int i = 0; i < timeseries.columns(); i++) {
			components.add(new int[this.height][this.width]);
		}
		
		for (int i = 0; i < this.height; i++) {
			for (int j = 0; j < this.width; j++) {
				int pos = i*width+j;
				// Column 0 of map holds one label per pixel in row-major order, and label v goes
				// into mask v-1, so labels must not exceed the number of time-series columns.
				int value = (int) map.getQuick(pos, 0);
				if (value > 0) {
					components.get(value-1)[i][j] = value;
				}
			}			
		}
		
			
		// Step 2: make shapes out of each time series and check circularity
		
		for (int i = 0; i < components.size(); i++) {
			ShapeFilter shapefilter = new ShapeFilter(components.get(i), this.height, this.width);
					
			double circularity = shapefilter.getCircularity();
			int size = shapefilter.getSize();
			shapefilter.getValue();
			
			// Both tests are strict, so a component exactly at a threshold is dropped.
			if ((size > this.size_threshold) && (circularity > this.circularity_threshold)) {
				this.include.add(i);
				// Because i was just appended, this equals the list size, so keeping components 0,
				// 2 and 5 yields new labels 1, 2 and 3.
				this.new_names.add((include.indexOf(i) + 1));
			}
		}
	
	}
	
	public DoubleMatrix2D change_map(DoubleMatrix2D map) {
		
		DoubleMatrix2D new_map = map.copy();
		
		for (int i = 0; i < map.rows(); i++) {
			for (int j = 0; j < map.columns(); j++) {
				
				// Label 0 looks up -1, which include never holds, so background pixels stay 0
				// along with dropped labels.
				if (!(include.contains((int) (map.getQuick(i,j)-1)))) {
					new_map.setQuick(i, j, 0);
				} else {
					new_map.setQuick(i, j, map.getQuick(i, j));
					new_map.setQuick(i, j, new_names.get(include.indexOf((int) (map.getQuick(i,j)-1))));
					
				}
				
			}
		}
		
		return new_map;
	}

	

	public int[] getColumns() {
		// TODO make sure output samples values in increasing order
		// now variables removed keep orig names
		int[] survivors = new int[this.include.size()];
		for (int i = 0; i < survivors.length; i++) {
			survivors[i] = this.include.get(i);
		}
		
		return survivors;
	}

public int[] getColumns_corrected() {
		
		int[] survivors = new int[this.include.size()];
		for (int i = 0; i < survivors.length; i++) {
			survivors[i] = this.new_names.get(i);
		}
		
		return survivors;
	}
	
	public int[] getRows() {
		int[] all_rows = new int[this.timepoints];
		for (int i = 0; i < all_rows.length; i++) {
			all_rows[i] = i;
		}
		return all_rows;
	}
}
