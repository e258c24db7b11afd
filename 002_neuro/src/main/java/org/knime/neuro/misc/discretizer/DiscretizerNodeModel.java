package org.knime.neuro.misc.discretizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import net.imglib2.Cursor;
import net.imglib2.RandomAccess;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.Axes;
import net.imglib2.meta.ImgPlus;
import net.imglib2.meta.axis.DefaultLinearAxis;
import net.imglib2.type.NativeType;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.integer.IntType;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelIntegerBounded;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.knip.base.data.img.ImgPlusCellFactory;
import org.knime.knip.base.data.img.ImgPlusValue;
import org.knime.knip.base.node.NodeTools;
import org.knime.knip.base.node.nodesettings.SettingsModelDimSelection;

/**
 * This is the model implementation of Discretizer. It is able to discretize
 * images. Image can be discretized locally (threshold for the whole image),
 * globally (threshold for all images) and per xy-plane for stack images
 * (separated along the selected stack dimension).
 *
 * @param <T extends RealType<T>>
 */
public class DiscretizerNodeModel<T extends RealType<T>> extends NodeModel {

    /* The possible discretize scopes */
    public enum DiscretizeType {

        /**
         * Each name must equal its constant in lower case, since execute maps the stored string
         * back with toUpperCase and valueOf.
         */
        IMAGE("image"), LOCAL("local"), GLOBAL("global");

        /**
         * Get a collection of possible discretion-types (all values in a
         * Vector)
         * 
         * @return Vector of discretion-Types (as Strings)
         */
        public static Vector<String> getDescretizeTypeList() {
            // The list follows declaration order, so reordering the constants reorders the dialog
            // choices.
            Vector<String> vec = new Vector<String>();
            for (DiscretizeType tmp : DiscretizeType.values()) {
                vec.add(tmp.getName());
            }
            return vec;
        }

        //The name of the discretization type, e.g. 'image', 'local' or 'global'
        private final String name;

        //Constructor for an enum-value
        private DiscretizeType(final String typeName) {
            name = typeName;
        }

        //Returns the name of the discretization-type
        public String getName() {
            return name;
        }
    }

    /* Configuration key for the discretize-type. */
    public static final String CFG_TYPE = "dtype";

    /* Configuration default value for the discretize-type. (Local) */
    public static final String DEFAULT_TYPE = DiscretizeType.LOCAL.getName();

    /* The settings model to handle the discretize-type. */
    private final SettingsModelString m_type =
            new SettingsModelString(DiscretizerNodeModel.CFG_TYPE, DiscretizerNodeModel.DEFAULT_TYPE);

    /* Configuration key for the number of color bins. */
    public static final String CFGKEY_NUMBER_BINS = "Bins";

    /* Configuration default value for the number of color bins. */
    public static final int DEFAULT_NUMBER_BINS = 4096;

    /* The settings model to handle the number of color bins. */
    private final SettingsModelIntegerBounded number_bins =
            new SettingsModelIntegerBounded(DiscretizerNodeModel.CFGKEY_NUMBER_BINS, DiscretizerNodeModel.DEFAULT_NUMBER_BINS, 1, Integer.MAX_VALUE);

    /* Configuration key for normalizing. */
    public static final String CFGKEY_NORM = "NORM";

    /* Configuration default value for normalizing. */
    public static final boolean DEFAULT_NORM = true;

    /* The settings model tht should handle the contrast enhancement. */
    private final SettingsModelBoolean norm =
            new SettingsModelBoolean(DiscretizerNodeModel.CFGKEY_NORM, DiscretizerNodeModel.DEFAULT_NORM);

    /* The configuration key of the selected dimension */
    static final String CFGKEY_DIM = "disDimension";

    /* The default selected dimension=("Z") */
    static final String DEFAULT_DIM = "Z";

    /** The settings model that handles the selected dimension */
    private final SettingsModelDimSelection m_projectionDim =
            new SettingsModelDimSelection(DiscretizerNodeModel.CFGKEY_DIM, DiscretizerNodeModel.DEFAULT_DIM);

    /* The selected stack-dimension of the image. */
    private int selectedDim;

    /* The identifier for the settingsmodel to handle the column of interest. */
    public static final String CFG_COLUMN = "column";

    /* The settingsModel that handles the column of interest. */
    private SettingsModelString m_column = new SettingsModelString(DiscretizerNodeModel.CFG_COLUMN, "");

    /* The output table spec. */
    private DataTableSpec m_outSpec;

    /* The column index of the selected column of interest. */
    private int m_colIndex;

    /**
     * Constructor for the node model with 1 input and 1 output.
     */
    protected DiscretizerNodeModel() {
        // One input port and one output port; execute reads only inData[0].
        super(1, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
        // Reads the first row, so an empty input table fails here. Every later row is assumed to
        // share that row's dimension layout.
        selectedDim = getSelectedDimension(inData[0]);

        //Those variables are needed for each process of discretizing an image
        BufferedDataContainer container;
        ImgPlus<IntType> res;
        int nr;
        double nrOfRows;
        DataRow row;
        List<ImgPlus<T>> imageStack;
        double[][] bin_array;
        double[][] bin_array_overall;
        /* This saves all nodewide row-keys. This is needed on global scale:
         * All discretized images will get their name (= DataRow-key) back at render-time.
         */
        ArrayList<RowKey> rowKeys;
        List<ImgPlus<IntType>> dicretizedImages;

        // Planes are always built over dimensions 0 and 1, so the stack axis must be a different
        // one.
        if (selectedDim == 0 || selectedDim == 1) {
            throw new RuntimeException("Not supported dimensions");
        }

        // m_outSpec comes from configure, which must have run before execute.
        container = exec.createDataContainer(m_outSpec);
        nr = 0;
        // Held as a double so that nr / nrOfRows is floating-point division. With two ints,
        // progress would stay 0 until the end.
        nrOfRows = inData[0].getRowCount();
        row = null;
        imageStack = new LinkedList<ImgPlus<T>>();
        rowKeys = new ArrayList<RowKey>();
        double[] minmax = new double[2];
        ImgPlusCellFactory imgCellFac = new ImgPlusCellFactory(exec);
        for (final Iterator<DataRow> iter = inData[0].iterator(); iter.hasNext();) {
            row = iter.next();

            // Checked once per row. The final GLOBAL loop below runs without a check.
            exec.checkCanceled();

            final ImgPlus<T> image =
                    ((ImgPlusValue)row.getCell(m_colIndex)).getImgPlus();

            /* Afterwards depends on the discretize-type*/
            switch (DiscretizeType.valueOf(m_type.getStringValue().toUpperCase())) {

            /* The whole image is discretized by its own min-/max-pixel value */
                case LOCAL:
                    minmax = getMinMax(image);
                    // Bins are half-open [start, end), so 0.001 is added to make the maximum pixel
                    // land in the last bin. Example: min 0, max 255, 4 bins gives a step of
                    // 63.75025 and a last bin of [191.25075, 255.001). A constant image (min
                    // equals max) maps every pixel to bin 0.
                    bin_array =
                            create_binArray(minmax[0], minmax[1] + 0.001, number_bins.getIntValue());
                    container.addRowToTable(new DefaultRow(row.getKey(), imgCellFac.createCell(discretize(image, bin_array))));
                    nr++;
                    exec.setProgress(nr / nrOfRows);
                    break;

                /* Every xy-plane of the image is discretized by its own min-/max-pixel value */
                case IMAGE:
                    dicretizedImages = new LinkedList<ImgPlus<IntType>>();
                    // imageStack is shared with GLOBAL. It must be empty here and is cleared at
                    // the end of this case.
                    imageStack.addAll(separateAll_XY_ImgPlanes(image));
                    for (final ImgPlus<T> loc_image : imageStack) {
                        minmax = getMinMax(loc_image);
                        bin_array =
                                create_binArray(minmax[0], minmax[1] + 0.001, number_bins.getIntValue());
                        dicretizedImages.add(discretize(loc_image, bin_array));
                    }

                    long[] dim = new long[image.numDimensions()];
                    image.dimensions(dim);

                    // Uses the input's full dimensions, so each discretized plane goes back to its
                    // own index along selectedDim.
                    res = mergeToZStack(dicretizedImages, dim);
                    // Axes are labelled X, Y and Z whatever the labels of the input axes are.
                    res.setAxis(new DefaultLinearAxis(Axes.X), 0);
                    res.setAxis(new DefaultLinearAxis(Axes.Y), 1);
                    res.setAxis(new DefaultLinearAxis(Axes.Z), 2);

                    container.addRowToTable(new DefaultRow(row.getKey(), new DataCell[]{imgCellFac.createCell(res)}));
                    nr++;
                    exec.setProgress(nr / nrOfRows);
                    imageStack.clear();
                    break;

                /* The images will be stored temporarily in a list, and whenever
                 * the last image is set, the minimum and maximum across all images
                 * will be determined. After that all images in the list will
                 * be discretized in the manner of a global min/max over all images.
                 * */
                case GLOBAL:
                    // In GLOBAL scope every image stays in memory until the last row has been
                    // read.
                    imageStack.add(image);
                    rowKeys.add(row.getKey());

                    // Output is written only after the last row, so progress stays at 0 until
                    // then. rowKeys.get(nr) pairs each image with its own key because both lists
                    // were filled in the same order and nr is still 0 here.
                    if (!iter.hasNext()) {
                        minmax = getMinMax(imageStack);
                        bin_array_overall =
                                create_binArray(minmax[0], minmax[1] + 0.001, number_bins.getIntValue());
                        for (final ImgPlus<T> loc_img : imageStack) {
                            container.addRowToTable(new DefaultRow(rowKeys.get(nr), imgCellFac.createCell(discretize(loc_img,
                                                                                                                         bin_array_overall))));
                            nr++;
                            exec.setProgress(nr / nrOfRows);
                        }
                    }
                    break;
                default:
                    // Reached only if a constant is added to DiscretizeType without a case here.
                    // An unknown string already fails earlier in valueOf.
                    throw new UnsupportedOperationException("No operation defined for DiscretizeType: "
                            + m_type.getStringValue().toUpperCase());
            }
        }

        // Must be closed before getTable is called.
        container.close();

        return new BufferedDataTable[]{exec.createBufferedDataTable(container.getTable(), exec)};
    }

    /**
     * Returns the index of the bin where the value belongs to.
     * 
     * @param value Value from the original image
     * @param bins The array of histogram bins (given by the {start, end} entries.
     * @return Index of the bin where the value belongs to.
     */
    public static int binary_search(final double value, final double[][] bins) {

        // Requires bins sorted ascending and contiguous, as create_binArray builds them. A value
        // below the first bin returns 0, and a value at or above the last end returns the last
        // index. NaN compares false everywhere and also ends at 0. An empty array fails on the
        // bins[0] access.
        boolean found = false;
        int start = 0;
        int end = bins.length - 1;
        int middle = -1;

        while (!found && start <= end) {
            // Computed this way to avoid int overflow of start + end.
            middle = start + (end - start) / 2;
            if (value >= bins[middle][0] && value < bins[middle][1]) {
                found = true;
            } else if (bins[middle][1] <= value) {
                start = middle + 1;
            } else {
                end = middle - 1;
            }
        }
        if (value >= bins[0][0] && value < bins[0][1]) {
            middle = 0;
        }
        return middle;
    }

    /**
     * Creates an array of size number of bins. Each entry is an array of {bin_start,
     * bin_end}. The whole range is splitted into number-of-bins parts. Each bin
     * contains the "start" value at position 0 and the "end" value at position 1.
     * 
     * @param min "Start" value for the bin-array.
     * @param max "End" value for the bin-array.
     * @param NumberOfColors Number of bins of the returned double-array
     * @return Double array for each bin (different for different min/max/NumberofColors)
     */
    private double[][] create_binArray(final double min, final double max, final int NumberOfColors) {

        // Example: min 0, max 10.001, 4 bins gives a step of 2.50025. With 0 bins the step is
        // infinite and the array empty, so the model keeps the bin count at 1 or more.
        final double step_size = (max - min) / (NumberOfColors);
        double sum_up = min;
        final double[][] bin_array = new double[NumberOfColors][2];

        for (int i = 0; i < NumberOfColors; i++) {
            bin_array[i][0] = sum_up;
            bin_array[i][1] = sum_up + step_size;
            // Each start is the previous end, so the bins leave no gaps. Repeated addition can
            // drift by rounding, which is why the last end is pinned to max.
            sum_up = sum_up + step_size;
            // the max value of the image must fit in the last bin
            if (i == NumberOfColors - 1) {
                bin_array[i][1] = max;
            }
        }
        return bin_array;
    }

    /**
     * Discretizes an image, based on a given bin array.
     * 
     * @param image The image to discretize.
     * @param bin_array Array with discretization bins.
     * @return Discretized image (ImgPlus with ints).
     */
    private ImgPlus<IntType> discretize(final ImgPlus<T> image, final double[][] bin_array) {

        long[] dim = new long[image.numDimensions()];
        image.dimensions(dim);

        // Same extents as the input, with one int bin index per pixel.
        final ImgPlus<IntType> result = new ImgPlus<IntType>(new ArrayImgFactory<IntType>().create(dim, new IntType()));
        result.setAxis(new DefaultLinearAxis(Axes.X), 0);
        result.setAxis(new DefaultLinearAxis(Axes.Y), 1);
        result.setAxis(new DefaultLinearAxis(Axes.Z), 2);

        Cursor<T> cursor = image.cursor();
        RandomAccess<IntType> resCursor = result.randomAccess();

        // Checked once outside the loops so each branch writes pixels without a per-pixel test.
        if (norm.getBooleanValue()) {
            /* If normalizing is activated (e.g. by user) the whole intensity-range
             * will be spanned up over the whole image. (The discretization stays the same).
             */
            while (cursor.hasNext()) {
                cursor.fwd();
                // The result is addressed by the input cursor's position rather than its own
                // cursor, so the two images may differ in iteration order.
                resCursor.setPosition(cursor);
                resCursor.get().setInteger(normalizeToType(binary_search(cursor.get().getRealDouble(),
                                                                                    bin_array)));
            }
        } else {
            while (cursor.hasNext()) {
                cursor.fwd();
                resCursor.setPosition(cursor);
                resCursor.get().setInteger(binary_search(cursor.get().getRealDouble(), bin_array));
            }
        }

        return result;
    }

    /**
     * Returns minimum and maximum for an image
     * 
     * @param image Image of which min/max intensity should be determined.
     * @return Min and Max intensities of a given image.
     */
    private double[] getMinMax(final ImgPlus<T> image) {

        final double[] minmax = new double[2];
        // An empty image leaves these start values, giving min greater than max. NaN pixels never
        // replace them because their comparisons are false.
        minmax[0] = Double.MAX_VALUE;
        minmax[1] = -Double.MAX_VALUE;

        Cursor<T> cursor = image.cursor();
        while (cursor.hasNext()) {
            cursor.fwd();

            if (cursor.get().getRealDouble() < minmax[0]) {
                minmax[0] = cursor.get().getRealDouble();
            }
            if (cursor.get().getRealDouble() > minmax[1]) {
                minmax[1] = cursor.get().getRealDouble();
            }
        }

        return minmax;
    }

    /**
     * Returns minimum and maximum for a list of images.
     * 
     * @param images Images of which min/max intensity should be determined (cummulative min and max for all images).
     * @return Min and Max intensities of a a list of images.
     */
    private double[] getMinMax(final List<ImgPlus<T>> images) {

        // The range covers all listed images together. For an empty list it stays at the start
        // values.
        final double[] minmax = new double[2];
        minmax[0] = Double.MAX_VALUE;
        minmax[1] = -Double.MAX_VALUE;

        for (final ImgPlus<T> image : images) {
            Cursor<T> cursor = image.cursor();
            while (cursor.hasNext()) {
                cursor.fwd();

                if (cursor.get().getRealDouble() < minmax[0]) {
                    minmax[0] = cursor.get().getRealDouble();
                }
                if (cursor.get().getRealDouble() > minmax[1]) {
                    minmax[1] = cursor.get().getRealDouble();
                }
            }
        }
        return minmax;
    }

    /**
     * Returns the selected dimension of the incoming data.
     * 
     * @param inData Incoming table
     * @return Selected dimensional axis.
     */
    private int getSelectedDimension(final BufferedDataTable inData) {
        final ImgPlus<T> image =
                ((ImgPlusValue)inData.iterator().next().getCell(m_colIndex)).getImgPlus();

        // Only the first matching index is used.
        int[] availableDims = m_projectionDim.getSelectedDimIndices(image.numDimensions(), image);
        if (availableDims.length == 0) {
            throw new RuntimeException("Didn't find expected dimension");
        }
        return availableDims[0];
    }

    /**
     * Merges all images into one big ImgPlus, along the z-axis.
     * 
     * @param imageList The list of images (xy-planes) to merge along the z-axis.
     * @param dimensions The target dimensions
     * @return The ImgPlus which represents the merged img-list.
     */
    private ImgPlus<IntType> mergeToZStack(final List<ImgPlus<IntType>> imageList, final long[] dimensions) {
        final ImgPlus<IntType> resultImg = new ImgPlus<IntType>(new ArrayImgFactory<IntType>().create(dimensions, new IntType()));
        Cursor<IntType> cursor;
        RandomAccess<IntType> cursorRes;

        int selPos = 0;
        // The plane's extent along selectedDim is 1, so localize writes 0 there, and that
        // coordinate is then replaced by the plane's index.
        int[] resPos = new int[resultImg.numDimensions()];
        for (final ImgPlus<IntType> image : imageList) {
            cursor = image.localizingCursor();
            cursorRes = resultImg.randomAccess();

            while (cursor.hasNext()) {
                cursor.fwd();
                cursor.localize(resPos);
                resPos[selectedDim] = selPos;

                cursorRes.setPosition(resPos);

                cursorRes.get().set(cursor.get().copy());
            }
            // Planes must come in stack order, as separateAll_XY_ImgPlanes produces them.
            selPos++;
        }
        return resultImg;
    }

    /**
     *Converts an integer-value to the maximum integer value range.
     * 
     * @param value The current (internal) value of the index of the bin.
     * @return The value split to the whole integer-value range. (Boundaries are Integer.MAX and Integer.MIN value.)
     */
    private int normalizeToType(final int value) {
        // Example with 4096 bins: the range is 4294967295. Bin 0 maps to -2147483648, bin 2048 to
        // -0.5, which is truncated to 0, and bin 4095 to 2146435071. The top bin thus stays one
        // step below Integer.MAX_VALUE.
        double min = new IntType().getMinValue();
        double max = new IntType().getMaxValue();
        double range = max - min;
        return (int)(value * (range / (number_bins.getIntValue())) + min);
    }

    /**
     * Separate image stack (that should be interpreted as a list of 2D images)
     * into 2D planes. The planes are separated along the selected stack dimension
     * 
     * @param imageStack Stack of xy-planes, which shall be interpreted separately. 
     * @return List of ImgPlus objects (2D)
     */
    private List<ImgPlus<T>> separateAll_XY_ImgPlanes(final ImgPlus<T> imageStack) {
        final List<ImgPlus<T>> resultList = new LinkedList<ImgPlus<T>>();

        RandomAccess<T> cursor = null;
        RandomAccess<T> cursorBP = null;

        long[] dim = new long[imageStack.numDimensions()];
        imageStack.dimensions(dim);

        int[] pos = new int[imageStack.numDimensions()];

        long[] xyPlaneDim = new long[imageStack.numDimensions()];
        imageStack.dimensions(xyPlaneDim);
        // Each plane keeps every dimension of the stack, with an extent of 1 along the stack axis.
        xyPlaneDim[selectedDim] = 1;

        int[] xyPlanePos = new int[imageStack.numDimensions()];

        // Only dimensions 0, 1 and selectedDim are walked. Any other dimension stays at index 0 in
        // both pos and xyPlanePos.
        for (int z = 0; z < dim[selectedDim]; z++) {
            pos[selectedDim] = z;
            cursor = imageStack.randomAccess();

            ImgPlus<T> result =
                new ImgPlus<T>((Img)new ArrayImgFactory().create(xyPlaneDim, (NativeType)imageStack.cursor().get()));
            cursorBP = result.randomAccess();
            for (int y = 0; y < dim[1]; y++) {
                xyPlanePos[1] = y;
                pos[1] = y;
                for (int x = 0; x < dim[0]; x++) {
                    xyPlanePos[0] = x;
                    pos[0] = x;

                    cursor.setPosition(pos);
                    cursorBP.setPosition(xyPlanePos);

                    cursorBP.get().set(cursor.get().copy());
                }
            }
            resultList.add(result);
        }
        return resultList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        //The column index selected by the user within the dialog
        m_colIndex = inSpecs[0].findColumnIndex(m_column.getStringValue());

        // When the named column is absent, NodeTools picks a compatible column; a negative index
        // means none exists. The warning reports the name then held in m_column.
        if (m_colIndex == -1) {
            m_colIndex = NodeTools.silentOptionalAutoColumnSelection(inSpecs[0], m_column, ImgPlusValue.class);
            if (m_colIndex < 0) {
                throw new InvalidSettingsException("No column selected!");
            }
            setWarningMessage("Auto-configure Image Column: " + m_column.getStringValue());
        }

        // The output table holds only this one column, named after the input column plus
        // "_converted". All other input columns are dropped.
        final DataColumnSpecCreator c =
                new DataColumnSpecCreator(inSpecs[0].getColumnSpec(m_colIndex).getName() + "_converted", ImgPlusCell.TYPE);

        m_outSpec = new DataTableSpec(new DataColumnSpec[]{c.createSpec()});

        return new DataTableSpec[]{m_outSpec};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Save, load and validate handle the same five models. A model added to one of them must
        // be added to the other two.
        m_column.saveSettingsTo(settings);
        number_bins.saveSettingsTo(settings);
        m_type.saveSettingsTo(settings);
        norm.saveSettingsTo(settings);
        m_projectionDim.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

        m_column.loadSettingsFrom(settings);
        number_bins.loadSettingsFrom(settings);
        m_type.loadSettingsFrom(settings);
        norm.loadSettingsFrom(settings);
        m_projectionDim.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

        m_column.validateSettings(settings);
        number_bins.validateSettings(settings);
        m_type.validateSettings(settings);
        norm.validateSettings(settings);
        m_projectionDim.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
                                                                                  CanceledExecutionException {
        // Nothing to do

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
                                                                                  CanceledExecutionException {
        // Nothing to do

    }

}
