/*
 * Finds image stack files (.pst) listed in a .vws or .log file whose frame width and height equal
 * requested values, and tallies the distinct frame sizes such a file lists. For .vws files, each
 * line is stripped of control characters, a "dbb…pst" name is cut out, and the .inf file of the
 * same name in the .vws file's directory supplies Width, Height and Frames through readInf. For
 * .log files, a bracketed name line, a "Size:" line and a "Location:" line are remembered until a
 * line matching none of them arrives, which triggers the size check. searchFiles picks the branch
 * by extension, while the static getAmountOfSizeAndMeasurements reads any path without an
 * instance.
 */
package org.knime.neuro.movie.vwsreader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import loci.formats.ome.OMEXMLMetadata;

public class VWS_LOG_Reader{
	///The directory and name of the vws/log file
	private final String directory, filename;
	///List of metadata information for every found file
	private List<OMEXMLMetadata> m_meta_container;
	
	/** Instantiates a new VWS reader. 
	 * 
	 * @param f vws or log file*/
	public VWS_LOG_Reader(File f){
		this.filename = f.getName();
		// The trailing separator lets later code build sibling paths by plain concatenation, as in
		// directory + "dbb1.inf".
		this.directory = f.getParent()+File.separator;	
		this.m_meta_container = new ArrayList<OMEXMLMetadata>();
	}
	
	
	/** Returns the metadata of the current vws file as OMEXML. 
	 * No metadata available*/
	public String[] getOMEXML() {
		return null;
	}

	/**
	 * Returns full paths (directory plus file name) of matching stacks; the extension test is
	 * case-sensitive, so "A.VWS" yields an empty array.
	 */
	public String[] searchFiles(int width, int height) throws IOException{
		if(!this.filename.endsWith(".vws") && !this.filename.endsWith(".log")){
			return (new String[0]);
		}
		if(this.filename.endsWith(".vws")){
			return readVws(width, height);
		} else {
			return readLog(width, height);
		}
	}
	
	private String[] readVws(int width, int height) throws IOException{
		List<String> foundFiles = new ArrayList<String>();
		FileReader fr = null;
	    BufferedReader br = null;
	    try {
		    fr = new FileReader(new File(this.directory + this.filename));
		    br = new BufferedReader(fr);
		    String line = br.readLine();
		    
		    String new_line = null;
		    
		    while(line != null){
		    	
		    	//Remove control characters
		    	StringBuilder tmp_line = new StringBuilder();
		    	// The char is cast to byte before the test, so besides codes below 32, characters
		    	// whose low byte is 128 or more (e.g. char 200 becomes -56) are dropped too.
		    	byte current_char = 0;
		    	for(int i = 0; i < line.length(); i++){
		    		current_char = (byte)line.charAt(i);
		    		if(current_char >= 32){
		    			tmp_line.append(line.charAt(i));
		    		}
		    	}
		    	new_line = tmp_line.toString();
		    
		    	
		    	if(new_line.contains(".pst") && new_line.contains("dbb")){
		    		
		    		// Example: from "C:\x\dbb12.pst" the end index falls just after ".pst" and the
		    		// start index on the "d" after the last "\dbb", giving "dbb12.pst"; without
		    		// "\dbb" the start is -1 + 1 = 0, the line's beginning.
		    		int int_last_file = new_line.lastIndexOf(".pst") + 4;
		    		int int_first_file = new_line.lastIndexOf("\\dbb") + 1;
		    		String current_filename =  new_line.substring(int_first_file, int_last_file);
		    		// The .inf is looked up beside the .vws file, not at the path written in the
		    		// line.
		    		String current_inf = this.directory + current_filename.replace(".pst", ".inf");
		    		File inf_file = new File(current_inf);
		    		// readInf reports -1 for any value it could not read, so a missing .inf only
		    		// matches a request for -1 x -1.
		    		List<Integer> info = readInf(inf_file);
		    		
		    		int this_width = info.get(0);
		    		int this_height = info.get(1);
		    		
		    		// The contains check keeps a stack listed several times from being returned
		    		// more than once.
		    		if(this_width == width && this_height == height && !foundFiles.contains(this.directory + current_filename)){
		    			foundFiles.add(this.directory + current_filename);
		    		}
		    	}	
		    	line = br.readLine();
		    }
	    } catch (FileNotFoundException fnfe) {
	    	throw fnfe;
	    } catch (IOException ioe) {
	    	throw ioe;
	    } finally {
	    	try{
	    		if(fr != null) fr.close();
	    	}catch (IOException e ) {
		    	System.out.println(e);
		    }
	    }
	    return foundFiles.toArray(new String[foundFiles.size()]);
	}
	
	private String[] readLog(int width, int height) throws IOException{
		List<String> foundFiles = new ArrayList<String>();
		FileReader fr = null;
	    BufferedReader br = null;
	    try {
		    // Each block's three remembered lines are turned into a result only when a later line
		    // matches none of the three patterns.
		    fr = new FileReader(new File(this.directory + this.filename));
		    br = new BufferedReader(fr);
		    //"[g0.bs]"
		    Pattern name = Pattern.compile("\\[.+\\]", Pattern.CASE_INSENSITIVE);
		    //Location: "F:\g0.pst"
		    Pattern location = Pattern.compile("Location: .+\\.pst", Pattern.CASE_INSENSITIVE);
		    //"Size:		562x572x55; pixel size: 1.000x1.000x2.500 um (x, y, z)"
		    Pattern size = Pattern.compile("Size: .+", Pattern.CASE_INSENSITIVE);
		    
		    String current_last_name = "";
		    String current_last_file = "";
		    String current_last_size = "";
		    
		    
	    	String line = br.readLine();
	    	while(line != null){
	    		Matcher name_matcher = name.matcher(line);
	    		Matcher location_matcher = location.matcher(line);
	    		Matcher size_matcher = size.matcher(line);
	    		// matches() needs the whole line to fit, so lines with leading text or indentation
	    		// are treated as the block-closing case rather than as name, size or location.
	    		if(name_matcher.matches()){
	    			current_last_name = line;
	    		}else if(size_matcher.matches()){
	    			current_last_size = line;
	    		}else if(location_matcher.matches()){
	    			// Example: 'Location: "F:\g0.pst"' gives 'g0.pst"' after the last backslash,
	    			// then "g0.pst" after cutting just past ".pst".
	    			current_last_file = line.substring(line.lastIndexOf("\\") + 1, line.length());
	    			current_last_file = current_last_file.substring(0, current_last_file.lastIndexOf(".pst")+4);
	    		}else if(!(current_last_name.equals("") || current_last_size.equals("") || current_last_file.equals(""))){
	    			
	    			
		    		String[] s1 = current_last_size.split("Size:[ ]+");
		    		// Width is the trimmed text before the first "x", e.g. 562 from "562x572x55;
		    		// …".
		    		int this_width =  Integer.valueOf(s1[1].substring(0, s1[1].indexOf("x")).trim());
		    		// Height is the number after the first "x": 572 in "562x572x55;", 3 in "4x3 px".
		    		String[] s2 = s1[1].split("[0-9]+x", 2);
		    		String temp = s2[1].trim();
		    		int this_height =  Integer.valueOf(temp.split("[^0-9]")[0]);
		    		if(this_width == width && this_height == height){
		    			foundFiles.add(this.directory + current_last_file);
		    		}
		    		// Clearing all three makes the next block supply its own name, size and
		    		// location; unlike readVws, repeated stacks are not filtered.
		    		current_last_name = "";
		    		current_last_file = "";
		    		current_last_size = "";
	    		}
	        	line = br.readLine();
	    	}
	    } catch (FileNotFoundException fnfe) {
	    	throw fnfe;
	    } catch (IOException ioe) {
	    	throw ioe;
	    } finally {
	    	try{
	    		if(fr != null) fr.close();
	    	}catch (IOException e ) {
		    	System.out.println(e);
		    }
	    }
	    return foundFiles.toArray(new String[foundFiles.size()]);
	}
	
	/**
	 * Returns [width, height, frames], each -1 when its "Key=digits" line (any letter case) is
	 * absent; a later line overrides an earlier one, and read errors are printed instead of
	 * thrown.
	 */
	private static List<Integer> readInf(File inf_file){
		FileReader fr = null;
	    BufferedReader br = null;
	    List<Integer> return_list = new ArrayList<Integer>();
	    int width = -1;
	    int height = -1;
	    int frames = -1;
	    try {
		    fr = new FileReader(inf_file);
		    br = new BufferedReader(fr);
		    Pattern width_p = Pattern.compile("Width=[0-9]+", Pattern.CASE_INSENSITIVE);
		    Pattern height_p = Pattern.compile("Height=[0-9]+", Pattern.CASE_INSENSITIVE);
		    Pattern frames_p = Pattern.compile("Frames=[0-9]+", Pattern.CASE_INSENSITIVE);
		    
	    	String line = br.readLine();
	    	while(line != null){
	    		Matcher width_m = width_p.matcher(line);
	    		if(width_m.matches()){
	    			// "Width=512" splits into "Width" and "512", so the second element holds the
	    			// number.
	    			String[] n = line.split("=");
	    			width = Integer.valueOf(n[1]);
	    		}
	    		Matcher height_m = height_p.matcher(line);
	    		if(height_m.matches()){
	    			String[] n = line.split("=");
	    			height = Integer.valueOf(n[1]);
	    		}
	    		Matcher frames_m = frames_p.matcher(line);
	    		if(frames_m.matches()){
	    			String[] n = line.split("=");
	    			frames = Integer.valueOf(n[1]);
	    		}
	        	line = br.readLine();
	    	
	    	}
	    } catch (FileNotFoundException fnfe) {
	    	System.out.println(fnfe);
	    } catch (IOException ioe) {
	    	System.out.println(ioe);
	    } finally {
	    	try{
	    		if(fr != null) fr.close();
	    	}catch (IOException e ) {
		    	System.out.println(e);
		    }
	    }
	    return_list.add(width);
	    return_list.add(height);
	    return_list.add(frames);
	    return return_list;
	}

	/**
	 * Returns one row {width, height, occurrences} per distinct size, in order of first
	 * appearance, with at most twenty sizes; a row whose width is 0 marks an unused slot in the
	 * working table.
	 */
	public static int[][] getAmountOfSizeAndMeasurements(File pathandfilename) {
		int[][] dim = new int[20][3];
		int height = 0;
		int width = 0;
		int count = 0;
		FileReader fr = null;
	    BufferedReader br = null;
	    try {
		    fr = new FileReader(pathandfilename);
		    br = new BufferedReader(fr);
		    
			// contains rather than endsWith is used, so ".log" anywhere in the path selects this
			// branch before ".vws" is tested.
			if(pathandfilename.toString().contains(".log")){
				Pattern size = Pattern.compile("Size: .+", Pattern.CASE_INSENSITIVE);
				Matcher size_matcher = null;

				String line = br.readLine();
				String[] s1 = null;
				String[] s2 = null;
		    	while(line != null){
		    		size_matcher = size.matcher(line);
		    		if(size_matcher.matches()){
		    			s1 = line.split("Size:[ ]+");
			    		width =  Integer.valueOf(s1[1].substring(0, s1[1].indexOf("x")).trim());
			    		s2 = s1[1].split("[0-9]+x", 2);
			    		s2[1] = s2[1].trim() + " ";
			    		height =  Integer.valueOf(s2[1].split("[^0-9]")[0]);
			    		// Example: sizes 562x572, 562x572, 100x100 fill rows {562,572,2} and
			    		// {100,100,1}, and count becomes 2.
			    		for(int i = 0; i < dim.length; i++){
			    			if(dim[i][0] == width && dim[i][1] == height){
			    				dim[i][2]++;
			    				break;
			    			} else if(dim[i][0] == 0){
			    				count++;
			    				dim[i][0] = width;
			    				dim[i][1] = height;
			    				dim[i][2] = 1;
			    				break;
			    			}
			    			// This test runs only after the last slot neither matched nor was
			    			// free, so a twenty-first distinct size throws.
			    			if(i == dim.length - 1){throw new RuntimeException("More than twenty size are not supported yet");}
			    		}
		    		}
		        	line = br.readLine();
		    	}
			} else if(pathandfilename.toString().contains(".vws")){
				File inf_file = null;
				List<Integer> info = null;
				String new_line = "";
		    	String current_filename_string = "";
		    	int int_last_file  = 0;
		    	int int_first_file = 0;
		    	// Takes the path text before the file name, which keeps the trailing separator.
		    	String directory = pathandfilename.getPath().substring(0, pathandfilename.getPath().indexOf(pathandfilename.getName()));
		    	String current_inf = "";
		    	
		    	byte current_char = 0;
		    	
				String line = br.readLine();
		    	
		    	while(line != null){
		    		
		    		//Remove control characters
		    		new_line = "";
			    	for(int i = 0; i < line.length(); i++){
			    		current_char = (byte)line.charAt(i);
			    		if(current_char > 31){
			    			new_line += line.charAt(i);
			    		}
			    	}
		    		
		    		if(new_line.contains(".pst") && new_line.contains("dbb")){
		    			
		    			int_last_file = new_line.lastIndexOf(".pst") + 4;
		    			int_first_file = new_line.lastIndexOf("\\dbb") + 1;
		    			current_filename_string =  new_line.substring(int_first_file, int_last_file);
		    			current_inf = directory + current_filename_string.replace(".pst", ".inf");
		    			inf_file = new File(current_inf);
		    			// Entries without an .inf file are skipped here instead of being counted
		    			// with -1 values.
		    			if(inf_file.exists()){
		    				info = readInf(inf_file);
		    				width = info.get(0);
		    				height = info.get(1);
		    				
				    		for(int i = 0; i < dim.length; i++){
				    			if(dim[i][0] == width && dim[i][1] == height){
				    				dim[i][2]++;
				    				break;
				    			} else if(width < 0 && height < 0){
				    				break;
				    			} else if(dim[i][0] == 0){
				    				count++;
				    				dim[i][0] = width;
				    				dim[i][1] = height;
				    				dim[i][2] = 1;
				    				break;
				    			}
				    			if(i == dim.length - 1){throw new RuntimeException("More than twenty size are not supported yet");}
				    		}
		    			}
		    		}
			    	line = br.readLine();
		    	}
			} else {
				// This RuntimeException is not caught by the IOException handlers below, so it
				// reaches the caller after the reader is closed.
				throw new RuntimeException("Not supported file type");
			}
	    } catch (FileNotFoundException fnfe) {
	    	System.out.println(fnfe);
	    } catch (IOException ioe) {
	    	System.out.println(ioe);
	    } finally {
	    	try{
	    		if(fr != null) fr.close();
	    	}catch (IOException e ) {
		    	System.out.println(e);
		    }
	    }
	    // Only the first count rows are filled, so copying them drops the unused slots of the
	    // twenty-row table.
	    int[][] tmp = new int[count][3];
	    for(int i = 0; i < count; i++){
	    	tmp[i][0] = dim[i][0];
	    	tmp[i][1] = dim[i][1];
	    	tmp[i][2] = dim[i][2];
	    }
		return tmp;
	}
}
