/*
 * Scores one labelled component mask for size and roundness, computing both in the constructor.
 * Size counts the positive pixels and records the label. Circularity compares the mask with a
 * circle centred on the mean of the occupied rows and columns, whose radius is half the larger
 * bounding extent. The result is the share of grid points inside that circle that carry the
 * component's label, and an empty mask keeps circularity at 0.
 */
package org.knime.neuro.misc.timeseriesfilter;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;

public class ShapeFilter {
	
	private int[][] component;
	private int width;
	private int height;
	private double circularity;
	private int size;
	private int value;
	
	ShapeFilter(int[][] component_image, int h, int w) { 
		component = component_image;
		height = h;
		width = w;
		
		compute_circularity();
		compute_size();
	}
	
	private void compute_size() {
		size = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				if (component[i][j] > 0) {
					// value ends as the last positive label met in row-major order, or 0 if there
					// is none.
					size++; value = component[i][j];
				}
			}
		}
	}
	
	private void compute_circularity() {
		
		circularity = 0;
		
		// pad with image size on each side, in case the component is too close to frame edge
		
		int[][] padded_component = new int[height*3][width*3];
		
		// The mask is copied into the centre block of a grid three times its size, so the circle
		// can reach past the original edges without indexing out of bounds.
		for (int i = height; i < height*2; i++) {
			for (int j = width; j < width*2; j++) {
				padded_component[i][j] = component[i-height][j-width];
			}
		}
		
		// get extremes of component borders
		List<Integer> xpos = new ArrayList<Integer>();
		List<Integer> ypos = new ArrayList<Integer>();	
		
		for (int i = 0; i < height*3; i++) {
			for (int j = 0; j < width*3; j++) {
				if (padded_component[i][j] > 0) {
					if (!xpos.contains(j)) {
						xpos.add(j);
					}							
					if (!ypos.contains(i)) {
						ypos.add(i);
					}
				}
			}
		}
		
		// get centroid of the figure
		
		int centroid_value; 
		int centroid_x = 0; int centroid_y = 0;
		
		// sum all x-positions
		for (int i = 0; i < xpos.size(); i++) {
			// The centroid averages distinct occupied indices rather than pixels, so columns 5, 6
			// and 7 give centroid_x 6 however many pixels each column holds.
			centroid_x += xpos.get(i);
		}
		
		// sum all y-positions
		for (int j = 0; j < ypos.size(); j++) {
			centroid_y += ypos.get(j);
			
		}
		// divide by number
		if ((xpos.size() > 0) && (ypos.size() > 0)) {
			
			centroid_x = (int)Math.round((double)centroid_x/(double)xpos.size());
			centroid_y = (int) Math.round((double) centroid_y/(double)ypos.size());
			centroid_value = padded_component[ypos.get(0)][xpos.get(0)];
			
			// compute maximum height and width of component
			int left = Integer.MAX_VALUE; int right = Integer.MIN_VALUE; int bottom = Integer.MIN_VALUE;  int top = Integer.MAX_VALUE;
			for (int i = 0; i < xpos.size(); i++) {
				if (xpos.get(i) < left) {
					left = xpos.get(i);					
				}
				if (xpos.get(i) > right) {
					right = xpos.get(i);					
				}
			}
			for (int i = 0; i < ypos.size(); i++) {
				if (ypos.get(i) < top) {
					top = ypos.get(i);					
				}
				if (ypos.get(i) > bottom) {
					bottom = ypos.get(i);					
				}
			}
			
			
			// Extents are max minus min without adding one, so columns 5 to 7 give a width of 2,
			// and a span of 3 rounds to a radius of 2.
			int max_height = bottom-top;
			int max_width = right-left;
			
			int radius = max_width;
			if (max_height > max_width) {radius = max_height;}
			radius = (int) Math.round(((double)radius)/2.0);
			
			// compute the overlap of the circle with the component
			Shape circle = new Ellipse2D.Double(centroid_y-radius, centroid_x-radius,2*radius, 2*radius);

			
			int overlap = 0;	
			int in_circle = 0;
			for (int n = 0; n < height*3; n++) {
				for (int m = 0; m < width*3; m++) {
					if (circle.contains(n,m)) {
						in_circle++;
						if (padded_component[n][m] == centroid_value) {
							overlap ++;
						}
					}
				}
			}
			
			// A single-pixel component gives radius 0, so no grid point falls in the circle, and
			// 0/0 in double arithmetic yields NaN.
			circularity = (double) overlap/in_circle;
			
		}
	}
	
	public double getCircularity() {
		return circularity;
	}
	
	public int getSize() {
		return size;
	}
	
	public int getValue() {
		return value;
	}

}
