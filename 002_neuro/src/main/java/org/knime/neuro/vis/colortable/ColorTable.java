package org.knime.neuro.vis.colortable;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * represents a color table, which contains a generated color scale.
 * 
 * heat, asymetric heat, grey scale, z-score and own gradient color tables
 * can be generated, a color table can also be read from file and be reversed.
 * 
 */
public final class ColorTable {
	
	private final int DEFAULT_SIZE = 256;
	
	private Color[] colorTable;
	
	/**
	 * Starts with 256 null entries. Every generate and read method below replaces the array
	 * instead of filling this one.
	 */
	public ColorTable() {
		this.colorTable = new Color[DEFAULT_SIZE];
	}
	
	/**
	 * generates an asymetric heat color table from blue via yellow to red. blue and yellow give the
	 * fraction of the colors used for the blue and the yellow range, the rest of the colors is used for the red range.
	 * @param NumberOfColors amount of colors
	 * @param blue fraction of blue colors
	 * @param yellow fraction of yellow colors
	 * @param red fraction of red colors (not used)
	 */
	public void generateAsymetricHeatColorTable(final int NumberOfColors, final double blue, final double yellow, final double red) {
		colorTable = new Color[NumberOfColors];
		// Example: 10 colors with blue 0.3 and yellow 0.3 gives a blue range of 3, a yellow range
		// of 3 and a red range of 4. Red takes whatever flooring leaves, so every slot is filled.
		int col_range_blue = (int) Math.floor(NumberOfColors * blue);
		int col_range_yellow = (int) Math.floor(NumberOfColors * yellow);
		int col_range_red = NumberOfColors - col_range_blue - col_range_yellow;
		int col_offset = 0;		
		float green_step_size = (float) 1 / (float)col_range_blue;
		float sum_up = 0;
		for(int i=0; i<col_range_blue; i++) {
			colorTable[i] = new Color(0, sum_up, 1);
			sum_up += green_step_size;
			col_offset++;
		}
		
		float last_sum = sum_up;
		// Float sums can land slightly above 1, and java.awt.Color rejects float components
		// outside 0 to 1 with IllegalArgumentException.
		if(last_sum>1) {
			last_sum = 1;
		}
		float blue_step_size = (float) 1 / (float)col_range_yellow;
		sum_up = 0;
		int col_offset2 = col_offset;
		for(int i=col_offset; i<col_offset+col_range_yellow; i++) {
			colorTable[i] = new Color(0+sum_up, last_sum, 1-sum_up);
			sum_up += blue_step_size;
			col_offset2++;
		}
		
		last_sum = sum_up;
		if(last_sum>1) {
			last_sum = 1;
		}
		green_step_size = (float) 1 / (float)col_range_red;
		sum_up = 0;
		for(int i=col_offset2; i<NumberOfColors; i++) {
			colorTable[i] = new Color(last_sum,  last_sum-sum_up, 0);
			sum_up += green_step_size;
		}
	}
	
	public void generateGreyScaleColorTable(final int numberOfColors) {
		colorTable = new Color[numberOfColors];
		// Example: 5 colors gives a step of 0.25 and grey levels 0, 0.25, 0.5 and 0.75, then
		// white. At least one color is needed.
		float step = (float) 1 / (numberOfColors-1);
		float curr = 0;
		for(int i=0; i<numberOfColors-1; i++) {
			colorTable[i] = new Color(curr, curr, curr);
			curr+=step;
		}
		// The last entry is set exactly instead of accumulated, so float drift cannot push it past
		// 1.
		colorTable[numberOfColors-1] = new Color(1f, 1f, 1f);
	}
	
	/**
	 * generates a heat color table from blue via yellow to red, each range takes a third of the colors.
	 * @param NumberOfColors amount of colors
	 */
	public void generateHeatColorTable(final int NumberOfColors) {
		colorTable = new Color[NumberOfColors];
		// Integer division already floors. Example: 10 colors gives a range of 3, so blue fills 0
		// to 2 and yellow fills 3 to 5.
		int col_range = (int) Math.floor(NumberOfColors / 3);
		int col_offset = 0;		
		float green_step_size = (float) 1 / (float)col_range;
		float sum_up = 0;
		for(int i=0; i<col_range; i++) {
			colorTable[i] = new Color(0, sum_up, 1);
			sum_up += green_step_size;
			col_offset++;
		}
		
		float last_sum = sum_up;
		// Float sums can land slightly above 1, and java.awt.Color rejects float components
		// outside 0 to 1 with IllegalArgumentException.
		if(last_sum>1) {
			last_sum = 1;
		}
		float blue_step_size = (float) 1 / (float)col_range;
		sum_up = 0;
		int col_offset2 = col_offset;
		for(int i=col_offset; i<col_offset+col_range; i++) {
			colorTable[i] = new Color(0+sum_up, last_sum, 1-sum_up);
			sum_up += blue_step_size;
			col_offset2++;
		}
		
		last_sum = sum_up;
		if(last_sum>1) {
			last_sum = 1;
		}
		// fill up array when dividing wasnt even
		if(col_offset2+col_range < NumberOfColors) {
			col_range = col_range + (NumberOfColors - (col_offset2+col_range));
		}
		green_step_size = (float) 1 / (float)col_range;
		sum_up = 0;
		for(int i=col_offset2; i<col_offset2+col_range; i++) {
			colorTable[i] = new Color(last_sum,  last_sum-sum_up, 0);
			sum_up += green_step_size;
		}
	}
	
	/**
	 * generates a gradient colortable that reaches from startColor to endColor
	 * @param startColor color that starts at beginning
	 * @param endColor color that ends at end
	 * @param amountOfColors amount of colors (beginnig/ending color included)
	 */
	public void generateOwnGradientColorTable(final Color startColor, final Color endColor, final int amountOfColors) {
		colorTable = new Color[amountOfColors];
		
		// red
		double redSteps = (double)(endColor.getRed()-startColor.getRed()) / (double)(amountOfColors-1);
		// green
		double greenSteps = (double)(endColor.getGreen()-startColor.getGreen()) / (double)(amountOfColors-1);
		// blue
		double blueSteps = (double)(endColor.getBlue()-startColor.getBlue()) / (double)(amountOfColors-1);
				
		double redValue = (double) startColor.getRed();
		double greenValue = (double) startColor.getGreen();
		double blueValue = (double) startColor.getBlue();
	
		
		// The first and last entries are the given colors themselves, so truncation never shifts
		// the ends.
		colorTable[0] = startColor;
		for(int i=1; i<amountOfColors-1; i++) {
			redValue = redValue + redSteps;
			greenValue = greenValue + greenSteps;
			blueValue = blueValue + blueSteps;
			colorTable[i] = new Color((int)redValue, (int)greenValue, (int)blueValue);
		}
		colorTable[amountOfColors-1] = endColor;
	}
	
	
	/**
	 * generates an Zscore color table
	 * @param NumberOfColors amount of colors
	 * @param minus_sigma minimum
	 * @param plus_sigma maximum
	 */
	public void generateZscoreColorTable(final int NumberOfColors, final int minus_sigma, final int plus_sigma) {
		colorTable = new Color[NumberOfColors];
		int col_offset = 0;
		int offset = 0;
		// minus_sigma is the number of blue entries and plus_sigma minus minus_sigma the number of
		// white ones; red gets the rest. Example: 10 colors with 3 and 5 gives blue 0 to 2, white
		// 3 to 4, and red 5 to 9 with green falling from 0.8 in steps of 0.16.
		int col_range_blue = minus_sigma;
		
		float green_step_size = (float) 1 / (float)col_range_blue;
		float sum_up = 0;
		for(int i=0; i<col_range_blue; i++) {
			colorTable[i] = new Color(0, sum_up, 1);
			sum_up += green_step_size;
			offset++;
		}

		col_offset = offset;
		int white_range = (plus_sigma - minus_sigma);
		for(int i=col_offset; i<col_offset+white_range; i++) {
			colorTable[i] = Color.white;
			offset++;
		}
		col_offset = offset;
		
		int col_range_red = NumberOfColors - col_offset;
		green_step_size = (float) 0.8 / (float)col_range_red;
		sum_up = 0;
		for(int i=col_offset; i<col_offset+col_range_red; i++) {
			colorTable[i] = new Color(1,  0.8f-sum_up, 0);
			sum_up += green_step_size;
			offset++;
		}
	}
	
	/**
	 * gets the colortable as an array of colors
	 * @return array of colors
	 */
	public Color[] getColorTable() {
		// Returns the internal array itself, so changes made by the caller show up here.
		if(this.colorTable==null) {
			return new Color[0];
		}
		return this.colorTable;
	}
	
	/**
	 * gets colortable as a list
	 * @return LinkedList
	 */
	public List<Color> getColorTableAsList() {
		if (this.colorTable==null) {
			return new LinkedList<Color>();
		}
		LinkedList<Color> tmp = new LinkedList<Color>();
		for(final Color col:this.colorTable) {
			tmp.add(col);
		}
		return tmp;
	}
	
	/**
	 * gets the length of the colortable
	 * @return number of colors
	 */
	public int getLength() {
		if (this.colorTable==null) {
			return 0;
		}
		return colorTable.length;
	}
	
	/**
	 * gets reversed color table
	 * @return array of colors
	 */
	public Color[] getReversedColorTable() {
		if(this.colorTable==null) {
			return new Color[0];
		}
		Color[] reversed = new Color[this.colorTable.length];
		int a = 0;
		// i runs down while a runs up, so entry 0 lands at the last index.
		for(int i=this.colorTable.length-1; i>=0; i--) {
			reversed[i] = colorTable[a];
			a++;
		}
		return reversed;
	}
	
	/**
	 * reads a colortable from file 
	 * @param filename table file
	 * @throws IOException 
	 */
	public void readColorTableFromFile(final String filename) throws IOException {
		try {
			FileReader fr = new FileReader(filename);
			BufferedReader br = new BufferedReader(fr);
		
			String line = "";
			int numberOfColors=0;
			
			// This first pass only counts lines, one color per line, so 256 lines give 256 colors.
			while((line=br.readLine())!=null) {
				numberOfColors++;
			}
			
			try {
				br.close();
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			colorTable = new Color[numberOfColors];
			
			fr = new FileReader(filename);
			br = new BufferedReader(fr);
			line = "";
			
			// Only lines of exactly three decimal numbers separated by single tabs are used. Empty
			// or other lines leave that entry null. Values above 255 make Color throw
			// IllegalArgumentException, which is not caught here.
			Pattern numbers = Pattern.compile("[0-9]+[\t][0-9]+[\t][0-9]+");
			line="";
			for(int i=0; i<numberOfColors; i++) {
				line = br.readLine();
				if(line==null) {
					throw new IOException("Exceeded number of lines, not enough colors in the file");
				}
				if(!line.equals("")) {
					if(numbers.matcher(line).matches()) {
						String n[] = line.split("\t");
						int red = Integer.valueOf(n[0]);
						int green = Integer.valueOf(n[1]);
						int blue = Integer.valueOf(n[2]);
						colorTable[i] = new Color(red, green, blue);
					}
				}
			}
		
			try {
				br.close();
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			// Every IOException, including a missing file and the one thrown above, goes to the
			// caller.
			throw e;
		}
	}
}
