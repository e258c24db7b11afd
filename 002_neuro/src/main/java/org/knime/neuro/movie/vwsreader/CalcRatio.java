/*
 * Reads a .vws or .log protocol file and collects, for each image file named in the references, a
 * display name, a start-time string, an exact timing and a wavelength. It then pairs images that
 * share a start-time string and whose timings differ by under 500. For each pair it divides the
 * lower-wavelength image by the other, pixel by pixel. calculateImageRatio runs the whole path: it
 * reads the file, which fills the four maps that get_ratio_pairs and the row loop depend on, and
 * it records unpaired names for getRatioMissingFiles.
 */
package org.knime.neuro.movie.vwsreader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.imglib2.Cursor;
import net.imglib2.RandomAccess;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.Axes;
import net.imglib2.meta.ImgPlus;
import net.imglib2.meta.axis.DefaultLinearAxis;
import net.imglib2.type.numeric.integer.ShortType;
import net.imglib2.type.numeric.real.FloatType;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.knip.base.data.img.ImgPlusCellFactory;
import org.knime.knip.base.data.img.ImgPlusValue;

public class CalcRatio {
	private final String filename;
	private final String directory;
	private final String[] imageRefs;
	private final BufferedDataTable dt;
	private final ExecutionContext exec;
	/**
	 * Holds the names that ended up in no pair; calculateImageRatio clears and refills it on each
	 * run.
	 */
	private List<String> missingCorrespondingFile;
	/**
	 * readVws appends each .pst name seen more than once and never clears it, so repeated reads
	 * add up here.
	 */
	private List<String> doubleFilenames;
	/**
	 * These four maps are keyed by the bare .pst file name and are replaced whole by each readVws
	 * or readLog call.
	 */
	private TreeMap<String, String> names;
	private TreeMap<String, String> timestrings;
	private TreeMap<String, Integer> exact_timings;
	private TreeMap<String, Integer> wavelengths;
	private ImgPlusCellFactory imgCellFactory;
	
	/**
	 * Every argument is required, and any null throws NullPointerException. The directory keeps a
	 * trailing separator so the file name can be appended directly.
	 */
	public CalcRatio(File f, String[] imgRef, BufferedDataTable data, ExecutionContext exec) {
		if(f == null || imgRef == null || data == null || exec == null) {
			throw new NullPointerException();
		}
		
		this.exec = exec;
		imgCellFactory = new ImgPlusCellFactory( exec );
		
		filename = f.getName();
		directory = f.getParent() + File.separator;
		
		imageRefs = imgRef;
		
		dt = data;
		
		missingCorrespondingFile = new LinkedList();
		doubleFilenames = new LinkedList();
	}
	
	public BufferedDataTable calculateImageRatio() throws CanceledExecutionException, IOException {
		DataColumnSpec[] allColSpecs = new DataColumnSpec[3];
		// The image column takes the protocol file's name as its header.
		allColSpecs[0] = new DataColumnSpecCreator(filename, ImgPlusCell.TYPE).createSpec();
		allColSpecs[1] = new DataColumnSpecCreator("VWS_PST", StringCell.TYPE).createSpec();
		allColSpecs[2] = new DataColumnSpecCreator("VWS_StartTime", StringCell.TYPE).createSpec();
		DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
		BufferedDataContainer container = exec.createDataContainer(outputSpec);
		
		// Any other extension skips all work and returns an empty table with the three columns.
		if (filename.endsWith(".vws") || filename.endsWith(".log")) {
			if (filename.endsWith(".vws")) {
				File vws_file = new File(directory + filename);
				readVws(vws_file);
			}
			else {
				File log_file = new File(directory + filename);
				readLog(log_file);
			}
			TreeMap<String, String> ratio_pairs = get_ratio_pairs();
			missingCorrespondingFile.clear();
			for (String name : names.keySet()) {
				// A name counts as paired if it appears on either side of a pair.
				if (!ratio_pairs.containsKey(name) && !ratio_pairs.containsValue(name)) { missingCorrespondingFile.add(name); }
			}
			Iterator<String> pairs_iter = ratio_pairs.keySet().iterator();
			int row_counter = 0;
			while (pairs_iter.hasNext()) {
				String first_filename = pairs_iter.next();
				String second_filename = ratio_pairs.get(first_filename);
				// The swap makes the lower wavelength the numerator; for example, a key at 380 nm
				// and a value at 340 nm become 340/380.
				if (wavelengths.get(first_filename) > wavelengths.get(second_filename)) {
					String temp = first_filename;
					first_filename = second_filename;
					second_filename = temp;
				}
				Img<ShortType> firstImage = null;
				Img<ShortType> secondImage = null;
				Iterator<DataRow> row_iter = dt.iterator();
				DataRow row = null;
				// Matches by substring of the row key, not by equality. A later matching row
				// overwrites an earlier image, and the scan stops once both images are found. The
				// image is read from the row's first cell.
				while (row_iter.hasNext()) {
					row = row_iter.next();
					if (row.getKey().toString().contains(first_filename)) {
						firstImage = ((ImgPlusValue<ShortType>) row.getCell(0)).getImgPlus();
					}
					else if (row.getKey().toString().contains(second_filename)) {
						secondImage = ((ImgPlusValue<ShortType>) row.getCell(0)).getImgPlus();
					}
					if(firstImage != null && secondImage != null) break;
				}
				// The row's start-time column is taken from the numerator file.
				String tid = timestrings.get(first_filename);
				RowKey key = new RowKey("Row" + row_counter);
				DataCell[] cells = new DataCell[3];
				cells[0] = compute_ratio(firstImage, secondImage);
				// The label reads "name1/name2 (file1.pst/file2.pst)" in numerator/denominator
				// order.
				cells[1] = new StringCell(names.get(first_filename) + "/" + names.get(second_filename) + " (" + first_filename + "/" + second_filename + ")");
				cells[2] = new StringCell(tid);
				DataRow outputtable_row = new DefaultRow(key, cells);
				container.addRowToTable(outputtable_row);
				row_counter++;
			}
		}
		
		container.close();
		return exec.createBufferedDataTable(container.getTable(), exec);
	}
	
	/**
	 * @return the timestrings
	 */
	public TreeMap<String, String> getTimestrings() {
		return timestrings;
	}
	
	/**
	 * The output takes the first image's dimensions, and both inputs are read at each output
	 * coordinate. The code reads dim[2] and sets three axes, so it needs images with at least
	 * three dimensions. Division follows IEEE float rules: x/0 gives Infinity, and 0/0 gives NaN.
	 */
	private ImgPlusCell<FloatType> compute_ratio(final Img<ShortType> firstImg, final Img<ShortType> secondImg) {
		long[] dim = new long[firstImg.numDimensions()];
		firstImg.dimensions(dim);
		System.out.println("" + dim.length + ": " + dim[0] + "," + dim[1] + "," + dim[2]);
		
		final ImgPlus<FloatType> ratioImg = new ImgPlus(new ArrayImgFactory().create(dim, new FloatType()));
		ratioImg.setAxis(new DefaultLinearAxis(Axes.X), 0);
		ratioImg.setAxis(new DefaultLinearAxis(Axes.Y), 1);
		ratioImg.setAxis(new DefaultLinearAxis(Axes.Z), 2);
		
		final Cursor<FloatType> cursor = ratioImg.cursor();
		final RandomAccess<ShortType> filocCursor = firstImg.randomAccess();
		final RandomAccess<ShortType> silocCursor = secondImg.randomAccess();
		
		while (cursor.hasNext()) {
			cursor.fwd();
			filocCursor.setPosition(cursor);
			silocCursor.setPosition(cursor);
			cursor.get().set(filocCursor.get().getRealFloat() / silocCursor.get().getRealFloat());
		}
		try {
			// The IOException from cell creation is rethrown unchecked, so the caller sees it as a
			// RuntimeException.
			return imgCellFactory.createCell( ratioImg );
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public List<String> getRatioMissingFiles() {
		return missingCorrespondingFile;
	}
	
	public List<String> getDoubleFileNames() {
		return doubleFilenames;
	}

	/**
	 * Greedy matching: keys are visited in sorted order, and each one takes the closest unpaired
	 * file with the same start-time string within 499 timing units. For example, with a=1000,
	 * b=1200 and c=1100 all sharing one time string, a pairs with c (difference 100), and b finds
	 * no free partner. Because the comparison is strict, the earlier sorted candidate wins a tie.
	 */
	private TreeMap<String, String> get_ratio_pairs () {
		TreeMap<String, String> ratio_pairs = new TreeMap<String, String>();
		Iterator<String> keys = timestrings.keySet().iterator();
		while (keys.hasNext()) {
			String s = keys.next();
			String reference_timestring = timestrings.get(s);
			int reference_exacttiming = exact_timings.get(s);
			Iterator<String> compare_keys = timestrings.keySet().iterator();
			int bestDif = Integer.MAX_VALUE;
			// An empty bestKey means no candidate qualified, so no pair is stored for this key.
			String bestKey = "";
			while (compare_keys.hasNext()) {
				String c = compare_keys.next();
				int curDiff = Math.abs(reference_exacttiming - exact_timings.get(c));
				if (reference_timestring.equals(timestrings.get(c)) && curDiff < bestDif && curDiff < 500) {
					// A file already used as a key or a value is never reused, which keeps each
					// file in at most one pair.
					if (!c.equals(s) && !ratio_pairs.containsKey(s) && !ratio_pairs.containsKey(c) && !ratio_pairs.containsValue(s) && !ratio_pairs.containsValue(c)) {
						bestKey = c;
						bestDif = curDiff;
					}
				}
			}
			if (!bestKey.equals("")) {
				ratio_pairs.put(s, bestKey);
			}
		}
		
		return ratio_pairs;
	}

	/**
	 * Replaces all four maps, so only the last file read counts.
	 */
	public void readVws(File vws_file) throws IOException {
		FileReader fr = null;
		BufferedReader br = null;

		names = new TreeMap<String, String>();
		timestrings = new TreeMap<String, String>();
		exact_timings = new TreeMap<String, Integer>();
		wavelengths = new TreeMap<String, Integer>();
		
		List<String> protocol_info = new ArrayList();
			
		String current_name_string = "";
		String current_time_string = "";
		String current_filename_string = "";
		int current_exact_timing = 0;
		int current_wavelength = 0;
		boolean seen_numerator = false;
		boolean seen_time_code_info = false;

		Pattern numbers = Pattern.compile("[0-9]+ [0-9]+");

		try {
			fr = new FileReader(vws_file);
			br = new BufferedReader(fr);
			String line = br.readLine();
			while (line != null) {
				// Drops each character whose low byte, read as a signed byte, is below 32. This
				// removes control characters and also any character whose low byte is 128 or
				// above.
				StringBuilder tmp_line = new StringBuilder();
				byte current_char = 0;
				for (int i = 0; i < line.length(); i++) {
					current_char = (byte) line.charAt(i);
					if (current_char >= 32) {
						tmp_line.append(line.charAt(i));
					}
				}

				String new_line = tmp_line.toString();

				if (new_line.contains("wavelength") && !new_line.contains("incremen") && new_line.contains("[nm]")) {
					// Parses everything after the first colon as the wavelength; non-numeric text
					// throws NumberFormatException out of this method.
					current_wavelength = Integer.valueOf(new_line.substring(new_line.indexOf(":") + 1, new_line.length()).trim());
				}
				if (new_line.contains("Size") && new_line.contains("Binn.") && new_line.contains(".prt")) {
					protocol_info.add(new_line);
				}
				if (new_line.contains("Start time of experiment :")) {
					int start = new_line.indexOf(" : ");
					// Takes the eight characters after " : ", for example "12:34:56", and throws
					// if the line is shorter than that.
					current_time_string = new_line.substring(start + 3, start + 3 + 8).trim();
				}
				// After a Numerator line, the next .pst line only resets the collected state
				// instead of recording it.
				if (new_line.contains("Numerator")) {
					seen_numerator = true;
				}
				if (new_line.contains("Styles")) {
					current_name_string = new_line.substring(0, new_line.indexOf("Styles")).trim();
				}
					//						 Getting exact timing
				if (new_line.contains("Time Code Information")) {
					seen_time_code_info = true;
				}
				Matcher timing = numbers.matcher(new_line);
				if (seen_time_code_info) {
					// After a "Time Code Information" marker, the first line made entirely of two
					// space-separated numbers supplies its second number as the exact timing. Then
					// the marker is cleared.
					if (timing.matches()) {
						String[] s = new_line.split(" ");
						try {
							current_exact_timing = Integer.valueOf(s[1].trim());
						} catch(Exception e) {
							current_exact_timing = Integer.MIN_VALUE;
						}
						seen_time_code_info = false;
					}
				}
					//						 getting the image filename and storing the collected info for it
				if (new_line.contains(".pst") && new_line.contains("dbb") && !seen_numerator) {
					// Extracts the name from the last "\dbb" through ".pst"; for example,
					// "C:\x\dbb01.pst" gives "dbb01.pst".
					int end = new_line.lastIndexOf(".pst") + 4;
					int start = new_line.lastIndexOf("\\dbb") + 1;
					current_filename_string = new_line.substring(start, end);
					if (names.containsKey(current_filename_string) && !current_filename_string.equals("")) {
						doubleFilenames.add(current_filename_string);
					} 
					for (String ref : imageRefs) {
						File ref_f = new File(ref);
						ref = ref_f.getName();
						if (ref.equals(current_filename_string)) {
							// An entry is stored only for referenced files, only the first time a
							// name is seen, and only when a start time and a non-zero wavelength
							// were read before it.
							if (!names.containsKey(current_filename_string) && !current_time_string.equals("") && current_wavelength != 0) {
								names.put(current_filename_string, current_name_string);
								timestrings.put(current_filename_string, current_time_string);
								exact_timings.put(current_filename_string, current_exact_timing);
								wavelengths.put(current_filename_string, current_wavelength);
							}
							break;
						}
					}
					// State is reset after every .pst line, so each file needs its own wavelength,
					// time and name lines before it.
					current_name_string = "";
					current_time_string = "";
					current_filename_string = "";
					current_exact_timing = 0;
					current_wavelength = 0;
				} else if (new_line.contains(".pst") && new_line.contains("dbb") && seen_numerator) {
					current_name_string = "";
					current_time_string = "";
					current_filename_string = "";
					current_exact_timing = 0;
					current_wavelength = 0;
					seen_numerator = false;
				}

				line = br.readLine();
			}

		} catch (FileNotFoundException fnfe) {
			throw fnfe;
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			// Closing the FileReader also releases the BufferedReader that wraps it; a close
			// failure is printed, not thrown.
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {
				System.out.println(e);
			}
		}
	}

	public void readLog(File log_file) throws IOException {
			names = new TreeMap<String, String>();
			timestrings = new TreeMap<String, String>();
			exact_timings = new TreeMap<String, Integer>();
			wavelengths = new TreeMap<String, Integer>();
			
			FileReader fr = null;
			BufferedReader br = null;

			try {
				fr = new FileReader(log_file);
				br = new BufferedReader(fr);
				Pattern name = Pattern.compile("\\[.+\\]", Pattern.CASE_INSENSITIVE);
				Pattern monochromatic = Pattern.compile("Monochromator wavelength \\[nm\\]: [0-9]+", Pattern.CASE_INSENSITIVE);
				Pattern location = Pattern.compile("Location: .+\\.pst", Pattern.CASE_INSENSITIVE);
				Pattern time = Pattern.compile("Start time of experiment : .+");
				
				String line = br.readLine();
				String current_last_name = "";
				String current_last_file = "";
				String current_time_string = "";
				int current_timing = 0;
				int current_wavelength = 0;
				while (line != null) {
					Matcher name_matcher = name.matcher(line);
					Matcher monochromatic_matcher = monochromatic.matcher(line);
					Matcher location_matcher = location.matcher(line);
					Matcher time_matcher = time.matcher(line);
//					 Getting wavelength
					if (line.contains("wavelength") && !line.contains("increment")) {
						// Matches any line containing "wavelength" but not "increment". Text after
						// the first colon must parse as an integer, or the method throws.
						current_wavelength = Integer.valueOf(line.substring(line.indexOf(":") + 1, line.length()).trim());
					}
//					 Getting exact timing
					if (line.startsWith("timing")) {
						String[] s = line.split(" ");
						if (s.length > 1) {
							try {
								// The third space-separated token is rounded to an int; for
								// example, 1234.6 gives 1235. Any failure stores
								// Integer.MIN_VALUE.
								current_timing = (int) Math.round(Double.valueOf(s[2].trim()));
							} catch (Exception e) {
								current_timing = Integer.MIN_VALUE;
							}
						}
					}
//					 getting the name and the image filename
					if (name_matcher.matches()) {
						// A whole line in brackets is kept as the name, brackets included.
						current_last_name = line;
					}
					if (location_matcher.matches()) {
						// Keeps the text after the last backslash, cut just after ".pst".
						current_last_file = line.substring(line.lastIndexOf("\\") + 1, line.length());
						current_last_file = current_last_file.substring(0, current_last_file.lastIndexOf(".pst") + 4);
					}
//					 Getting time of image
					if (time_matcher.matches()) {
						// Keeps the text between " : " and the character before the first capital
						// M; for example, "Start time of experiment : 10:20:30 AM" gives
						// "10:20:30".
						current_time_string = line.substring(line.indexOf(" : ") + 3, line.indexOf("M")-1).trim();
					}
					// The monochromator line commits the most recent name, file, time, timing and
					// wavelength. Nothing is reset, so a later block for the same file overwrites
					// the earlier one.
					if (monochromatic_matcher.matches()) {
						for (String ref : imageRefs) {
							File ref_f = new File(ref);
							ref = ref_f.getName();
							if (ref.equals(current_last_file)) {
								
								names.put(current_last_file, current_last_name);
								timestrings.put(current_last_file, current_time_string);
								exact_timings.put(current_last_file, current_timing);
								wavelengths.put(current_last_file, current_wavelength);
							}
						}
					}

					line = br.readLine();
				}

			} catch (FileNotFoundException fnfe) {
				throw fnfe;
			} catch (IOException ioe) {
				throw ioe;
			} finally {
				try {
					if (fr != null) {
						fr.close();
					}
				} catch (IOException e) {
					System.out.println(e);
				}
			}
		}

}
