package org.knime.neuro.movie.vwstotxt;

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
import org.knime.core.data.container.DataContainer;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.knip.base.data.img.ImgPlusCellFactory;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 * Class to calculate ratio images of movies. The protocol file (.vws or .log)
 * is read to find, for every image referenced in imgRef, its name, the start
 * time of the experiment, the exact timing and the wavelength.
 * 
 * The most important part of the calculation of the ratio is to find the
 * corresponding filenames. Two images correspond, if they have the same start
 * time string and their exact timings differ by less than 500. For every pair
 * found, the images are taken out of the BufferedDataTable given in the
 * Constructor and a ratio image (image of lower wavelength / image of higher
 * wavelength) is built. Images without a corresponding image are collected in
 * a list of missing files.
 * 
 */
public class CalcRatio {

    private final String filename;
    
    private final String directory;

    private final String[] imageRefs;
    
    private final BufferedDataTable dt;
    
    private final ExecutionContext exec;
    
    private ImgPlusCellFactory imgCellFactory;

    private List<String> missingCorrespondingFile;
    
    private TreeMap<String, String> names;

    private TreeMap<String, String> timestrings;

    private TreeMap<String, Integer> exact_timings;

    private TreeMap<String, Integer> wavelengths;

    /**
     * Creates a CalcRatio instance with the protocol file to read data from,
     * imgRef to find the images in the protocol, dt for finding the
     * corresponding images for the ratio (see class description) and the
     * Execution Context, to create the image cells and the output table.
     * 
     * @param f
     *            The protocol file (.vws or .log)
     * @param imgRef
     *            array with all images given
     * @param dt
     *            BufferedDataTable of all images given
     * @param exec
     *            the ExecutionContext of the actual node instance
     */
    public CalcRatio(File f, String[] imgRef, BufferedDataTable dt,
            ExecutionContext exec) {
        if (f == null || imgRef == null || dt == null || exec == null)
            throw new NullPointerException();

        this.exec = exec;
        imgCellFactory = new ImgPlusCellFactory(exec);
        this.filename = f.getName();
        // Keeps the path up to the file name, including the trailing separator, so directory +
        // filename rebuilds the path. For example, "/data/exp1.vws" gives "/data/".
        directory = f.getPath().substring(0, f.getPath().indexOf(filename));
        imageRefs = imgRef;
        this.dt = dt;
        missingCorrespondingFile = new LinkedList<String>();
    }

    /**
     * Calculates the ratio images of all corresponding image pairs found in
     * the protocol file. Only .vws and .log files are read; for other files
     * the returned table is empty.
     * 
     * 
     * @return BufferedDataTable with one ratio image per row
     */
    public BufferedDataTable calculateImageRatio()
            throws CanceledExecutionException, IOException {
        DataColumnSpecCreator c = new DataColumnSpecCreator("movies",
                ImgPlusCell.TYPE);
        final DataTableSpec m_outSpec = new DataTableSpec(c.createSpec());
        final DataContainer container = new DataContainer(m_outSpec);

        // Any other extension leaves the maps unread, so no rows are added and the returned table
        // is empty.
        if (filename.endsWith(".vws") || filename.endsWith(".log")) {
            if (filename.endsWith(".vws")){
              File vws_file = new File(directory + filename);
              readVws(vws_file);
            }else{
              File log_file = new File(directory + filename);
              readLog(log_file);
            }
  
  
            TreeMap<String, String> ratio_pairs = get_ratio_pairs();
  
            // Cleared on every call so a repeated call does not add the same missing files again.
            missingCorrespondingFile.clear();
            
            
            // A file counts as missing only if it is neither the key nor the value of any pair.
            for (String s : names.keySet()){
              if (!ratio_pairs.containsKey(s) && !ratio_pairs.containsValue(s)){
                missingCorrespondingFile.add(s);
              }
            }
            
            Iterator<String> pairs_iter = ratio_pairs.keySet().iterator();
            
            while (pairs_iter.hasNext()){
              String first_filename = pairs_iter.next();
              String second_filename = ratio_pairs.get(first_filename);
              // Orders each pair so the lower wavelength becomes the numerator. For example, 340
              // and 380 give 340 / 380 whichever file was the key.
              if (wavelengths.get(first_filename) > wavelengths.get(second_filename)){
                String temp = first_filename;
                first_filename = second_filename;
                second_filename = temp;
              }
              
              Img<ShortType> firstImage = null;
              Img<ShortType> secondImage = null;
              
              // Row keys are matched by substring, so a key need only contain the file name. The
              // scan stops as soon as both images are found.
              Iterator<DataRow> row_iter = dt.iterator();
              DataRow row = null;
              while (row_iter.hasNext()){
                row = row_iter.next();
                
                if (row.getKey().toString().contains(first_filename)){
                  firstImage = ((ImgPlusValue<ShortType>)row.getCell(0)).getImgPlus();
                }else if (row.getKey().toString().contains(second_filename)){
                  secondImage = ((ImgPlusValue<ShortType>)row.getCell(0)).getImgPlus();
                }
                
                if (firstImage != null && secondImage != null){
                  break;
                }
              }
              
              // For example, names "A" and "B" with files "dbb1.pst" and "dbb2.pst" give "ratio
              // A_B (dbb1.pst_dbb2.pst)".
              String ratio_name = "ratio " + names.get(first_filename) + "_" +
                      names.get(second_filename) + " (" + first_filename + "_" +
                      second_filename + ")"; 
              
              container.addRowToTable(new DefaultRow(new RowKey(ratio_name),
                      new DataCell[] {compute_ratio(firstImage,secondImage)}));
            }
        }
        // The container must be closed before its table can be read.
        container.close();
        return exec.createBufferedDataTable(container.getTable(), exec);
    }


    /**
     * returns a list of filenames of the pst files, that the ratio
     * calculation could not find a corresponding for. This list is just
     * interesting in case of ratio calculation
     * 
     * @return List<String> of pst filenames without a corresponding file
     */
    public List<String> getRatioMissingFiles() {
        return missingCorrespondingFile;
    }


    /**
     * Just to make the returning table in Method calculateImageRatio() more
     * transparent the ratio calculation of the images is outsourced in its own
     * method. The created ImgPlus has the dimensions of the first image.
     * Attendance: The Images musst be equivalent.
     * 
     * @param firstImg Image to Calc the ratio, the numerator
     * @param secondImg Image to Calc the ratio, the denominator
     * @return the ImgPlusCell with the ration of the two images
     */
    private ImgPlusCell<FloatType> compute_ratio(Img<ShortType> firstImg, Img<ShortType> secondImg) {
        // creates the ratio ImgPlus with the dimensions of the first image
        long[] dim = new long[firstImg.numDimensions()];
        // The first image must have at least three dimensions, since dimensions 0 to 2 are read
        // and given the X, Y and Z axes. The second image must cover the same positions.
        firstImg.dimensions(dim);
        System.out.println(dim.length+": "+dim[0]+","+dim[1]+","+dim[2]);
        
        ImgPlus<FloatType> ratioImg = new ImgPlus<FloatType>(
                new ArrayImgFactory<FloatType>().create(dim, new FloatType()));

        ratioImg.setAxis(new DefaultLinearAxis(Axes.X), 0);
        ratioImg.setAxis(new DefaultLinearAxis(Axes.Y), 1);
        ratioImg.setAxis(new DefaultLinearAxis(Axes.Z), 2);

        // creates relevant Cursors for Iterating through the images
        Cursor<FloatType> cursor = ratioImg.cursor();
        RandomAccess<ShortType> filocCursor = firstImg.randomAccess();
        RandomAccess<ShortType> silocCursor = secondImg.randomAccess();

        // iterating over the ratio Image, setting every pixel to ratio of the
        // two Images given.
        while (cursor.hasNext()) {
            cursor.fwd();
            
            // Both sources are positioned from the ratio cursor's coordinates, so their own
            // iteration order does not matter.
            filocCursor.setPosition(cursor);
            silocCursor.setPosition(cursor);
            // Float division: a zero denominator gives Infinity, or NaN when the numerator is also
            // zero; it does not throw.
            cursor.get().set(
                    filocCursor.get().getRealFloat() / silocCursor.get().getRealFloat());

        }

        try {
            return imgCellFactory.createCell(ratioImg);
        } catch (IOException e) {
            // Wrapped so the IOException leaves this method unchecked.
            throw new RuntimeException(e);
        }
    }

    // pairs each file with the not yet paired file of the same start time
    // and the closest exact timing (difference below 500)
    private TreeMap<String, String> get_ratio_pairs() {
        // Pairing is greedy in the TreeMap's key order. A file already used as a key or a value is
        // never paired again. For example, with one start time and timings a=100, b=300, c=350, a
        // takes b (difference 200 beats 250), b is already taken, and c stays unpaired.
        TreeMap<String, String> ratio_pairs = new TreeMap<String, String>();
        Iterator<String> keys = timestrings.keySet().iterator();
        while (keys.hasNext()) {
            String s = keys.next();
            String reference_timestring = timestrings.get(s);
            int reference_exacttiming = exact_timings.get(s);

            Iterator<String> compare_keys = timestrings.keySet().iterator();
            // Starts at MAX_VALUE so the first candidate within the 500 limit is accepted.
            int bestDif = Integer.MAX_VALUE;
            String bestKey = "";
            while (compare_keys.hasNext()) {
                String c = compare_keys.next();
                int curDiff = Math.abs(reference_exacttiming
                        - exact_timings.get(c));
                if (reference_timestring.equals(timestrings.get(c))) {
                    if (curDiff < bestDif && curDiff < 500)
                        if (!c.equals(s)) {
                            if (!ratio_pairs.containsKey(s)
                                    && !ratio_pairs.containsKey(c)) {
                                if (!ratio_pairs.containsValue(s)
                                        && !ratio_pairs.containsValue(c)) {
                                    bestKey = c;
                                    bestDif = curDiff;
                                }
                            }
                        }
                }
            }
            // An empty bestKey means no partner was found, and s gets no entry.
            if (!bestKey.equals("")) {
                ratio_pairs.put(s, bestKey);
            }
        }
        return ratio_pairs;
    }
    
    public void readVws(File vws_file) throws IOException {

        FileReader fr = null;
        BufferedReader br = null;

        names = new TreeMap<String, String>();
        timestrings = new TreeMap<String, String>();
        exact_timings = new TreeMap<String, Integer>();
        wavelengths = new TreeMap<String, Integer>();

        List<String> protocol_info = new ArrayList<String>();

        String current_name_string = "";
        String current_time_string = "";
        String current_filename_string = "";
        int current_exact_timing = 0;
        int current_wavelength = 0;

        boolean seen_numerator = false;
        boolean seen_time_code_info = false;

        // Used with matches(), so only a line made entirely of two integers separated by one space
        // qualifies, e.g. "12 3456".
        Pattern numbers = Pattern.compile("[0-9]+ [0-9]+");

        try {
            fr = new FileReader(vws_file);
            br = new BufferedReader(fr);

            String line = br.readLine();
            String new_line = null;
            while (line != null) {
                // drop control characters
                StringBuilder tmp_line = new StringBuilder();
                byte current_char;
                for (int i = 0; i < line.length(); i++) {
                    // The cast to byte keeps only the low 8 bits. Characters whose low byte is
                    // 0x80 to 0xFF therefore test negative and are dropped along with control
                    // characters.
                    current_char = (byte) line.charAt(i);
                    if (current_char >= 0x20) {
                        tmp_line.append(line.charAt(i));
                    }
                }

                new_line = tmp_line.toString();

                // Takes everything after the first colon. A value that is not an integer throws
                // NumberFormatException, which is not caught in this method.
                if (new_line.contains("wavelength")
                        && !new_line.contains("increment")) {
                    current_wavelength = Integer.valueOf(new_line.substring(
                            new_line.indexOf(":") + 1, new_line.length()).trim());
                }

                if (new_line.contains("Size") && new_line.contains("Binn.")
                        && new_line.contains(".prt")) {
                    protocol_info.add(new_line);
                }

                // For example, "Start time of experiment : 10:15:30 AM" gives "10:15:30". The end
                // is cut one character before the first capital "M".
                if (new_line.contains("Start time of experiment :")) {
                    current_time_string = new_line.substring(
                            new_line.indexOf(" : ") + 3,
                            new_line.indexOf("M") - 1).trim();
                }

                // After a "Numerator" line, the next .pst entry is skipped instead of recorded.
                if (new_line.contains("Numerator")) {
                    seen_numerator = true;
                }

                if (new_line.contains("Styles")) {
                    current_name_string = new_line.substring(0,
                            new_line.indexOf("Styles")).trim();
                }

                if (new_line.contains("Time Code Information")) {
                    seen_time_code_info = true;
                }

                Matcher timing = numbers.matcher(new_line);
                // Only the first two-number line after "Time Code Information" is used; its second
                // number is the timing. A number too large for int gives Integer.MIN_VALUE.
                if (seen_time_code_info) {
                    if (timing.matches()) {

                        String[] s = new_line.split(" ");
                        try {
                            current_exact_timing = Integer.valueOf(s[1].trim());
                        } catch (Exception e) {
                            current_exact_timing = Integer.MIN_VALUE;
                        }

                        seen_time_code_info = false;
                    }
                }

                // Each entry uses the values seen since the previous .pst line, because they are
                // reset afterwards. A value not repeated is stored as "" or 0. The file name runs
                // from the last "\dbb" to the end of the last ".pst", e.g. "C:\x\dbb12.pst" gives
                // "dbb12.pst".
                if (new_line.contains(".pst") && new_line.contains("dbb")
                        && !seen_numerator) {

                    int end = new_line.lastIndexOf(".pst") + 4;
                    int start = new_line.lastIndexOf("\\dbb") + 1;

                    
                    current_filename_string = new_line.substring(start, end);

                    // References are compared by file name only, and only referenced files are
                    // recorded.
                    for (String ref : imageRefs) {
                        File ref_f = new File(ref);
                        ref = ref_f.getName();
                        if (ref.equals(current_filename_string)) {
                            names.put(current_filename_string,
                                    current_name_string);
                            timestrings.put(current_filename_string,
                                    current_time_string);
                            exact_timings.put(current_filename_string,
                                    current_exact_timing);
                            wavelengths.put(current_filename_string,
                                    current_wavelength);
                            break;
                        }
                    }

                    // reset
                    current_name_string = "";
                    current_time_string = "";
                    current_filename_string = "";
                    current_exact_timing = 0;
                    current_wavelength = 0;

                } else if (new_line.contains(".pst") && new_line.contains("dbb")
                        && seen_numerator) {

                    // reset
                    current_name_string = "";
                    current_time_string = "";
                    current_filename_string = "";
                    current_exact_timing = 0;
                    current_wavelength = 0;

                    // The Numerator flag covers exactly one .pst line.
                    seen_numerator = false;
                }

                line = br.readLine();
            }

        } catch (FileNotFoundException fnfe) {
            throw fnfe;
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            try {
                // Closing the FileReader closes the file that the BufferedReader wraps.
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                System.out.println(e);
            }
        }

    }

    private void readLog(File log_file) throws IOException {
        
        names = new TreeMap<String, String>();
        timestrings = new TreeMap<String, String>();
        exact_timings = new TreeMap<String, Integer>();
        wavelengths = new TreeMap<String, Integer>();

        FileReader fr = null;
        BufferedReader br = null;

        try {
            fr = new FileReader(log_file);
            br = new BufferedReader(fr);

            // Only a line that is entirely in brackets counts as a name, and it is stored with the
            // brackets, e.g. "[Cell 1]".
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

                // This runs before the monochromator check below, so that line's own wavelength is
                // stored with its entry.
                if (line.contains("wavelength") && !line.contains("increment")) {
                    current_wavelength = Integer.valueOf(line.substring(
                            line.indexOf(":") + 1, line.length()).trim());
                }

                // The timing is the third space-separated token, rounded, e.g. "timing : 1234.6"
                // gives 1235. Any parse failure, including a missing third token, gives
                // Integer.MIN_VALUE.
                if (line.startsWith("timing")) {
                    String[] s = line.split(" ");
                    if (s.length > 1) {
                        try {
                            current_timing = (int) Math.round(Double.valueOf(s[2]
                                    .trim()));
                        } catch (Exception e) {
                            current_timing = Integer.MIN_VALUE;
                        }
                    }
                }
                
                if (name_matcher.matches())
                    current_last_name = line;

                if (location_matcher.matches()){
                    // Keeps the text after the last backslash, ending at the last ".pst".
                    current_last_file = line.substring(
                            line.lastIndexOf("\\") + 1, line.length());
                    
                    current_last_file = current_last_file.substring(0, current_last_file.lastIndexOf(".pst") + 4);
                }

                if (time_matcher.matches())
                    current_time_string = line.substring(
                            line.indexOf(" : ") + 3, line.indexOf("M") - 1)
                            .trim();

                // A monochromator line completes an entry using the latest name, file, time,
                // timing and wavelength. Nothing is reset, so values carry over to the next entry.
                if (monochromatic_matcher.matches()) {
                    for (String ref : imageRefs) {
                        File ref_f = new File(ref);
                        ref = ref_f.getName();
                        if (ref.equals(current_last_file)) {
                            names.put(current_last_file, current_last_name);
                            timestrings.put(current_last_file,
                                    current_time_string);
                            exact_timings.put(current_last_file,
                                    current_timing);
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
