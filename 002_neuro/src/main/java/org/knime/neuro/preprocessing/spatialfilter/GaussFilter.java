package org.knime.neuro.preprocessing.spatialfilter;

import net.imglib2.RandomAccess;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

/**
 * Weighted sum over a size x size window in dimensions 0 and 1 at every index of filterDim. It
 * uses integer kernel weights scaled by factor.
 */
public final class GaussFilter< T extends RealType< T>> implements Filter<T> {

    private int size;

    private int numDim;

    private int border;

    /**
     * filter and elements share one layout, index i * size + j, where i is the x offset and j the
     * y offset. Each x column is therefore a block of size values.
     */
    private int[] filter;

    private double[] elements;

    /**
     * One over the sum of the kernel weights after truncation to int.
     */
    private double factor;

    private int filterDim;

    /**
     * Constructor.
     */
    public GaussFilter() {
        this(2); // default work on Z
    }

    /**
     * Constructor.
     * @param filterDimension dimension to filter
     */
    public GaussFilter(final int filterDimension) {
        this(filterDimension, 3); // default filterMatrix 3 x 3

    }

    /**
     * Constructor.
     * @param filterDimension dimension to filter
     * @param size number 3,5,7,9...
     */
    public GaussFilter(final int filterDimension, final int size) {
        this.setFilterSize(size);
        this.filterDim = filterDimension;

    }

    /**
     * Setter.
     * @param size filter matrix (1, 3, 5,...)
     */
    public void setFilterSize(final int size) {
        if (size > 0 && size % 2 != 0) {
            this.size = size;
            this.border = size / 2;

            // Both arrays and the kernel are rebuilt whenever the size changes.
            this.elements = new double[size * size];
            this.filter = new int[size * size];
            this.createFilter();
        } else {
            throw new IllegalArgumentException(
                    "Size have to be larger than zero and uneven");
        }
    }

    /**
     * Run filter.
     * @param srcImg original image
     * @return filtered image
     */
    @Override
    public ImgPlus< T> runfilter(final ImgPlus< T> srcImg) {
        numDim = srcImg.numDimensions();
        // Pixels closer than border to an x or y edge keep their source value from this copy.
        final ImgPlus< T> resImg = srcImg.copy();
        final long[] dim = new long[numDim];
        srcImg.dimensions(dim);
        final int[] pos = new int[numDim];

        // Define a cursor to go through image & set it to start
        final RandomAccess< T> orgCursor = srcImg.randomAccess();
        final RandomAccess< T> resCursor = resImg.randomAccess();

        // apply matrix
        for (int z = 0; z < dim[filterDim]; z++) {
            pos[filterDim] = z;

            for (int y = border; y < dim[1] - border; y++) {
                pos[1] = y;

                for (int x = border; x < dim[0] - border; x++) {
                    pos[0] = x;

                    orgCursor.setPosition(pos);
                    resCursor.setPosition(pos);
                    resCursor.get().setReal(calcFilterResult(orgCursor));
                }
            }
        }
        return resImg;
    }

    /**
     * Applies the Gaussian kernel to the local region around the
     * concerned pixel, coloring it with the calculated value.
     * @param cursor actual position in image
     * @return value of calculated pixel
     */
    private double calcFilterResult(final RandomAccess< T> cursor) {

        final int[] startPos = new int[numDim];
        final int[] curPos = new int[numDim];
        cursor.localize(startPos);
        cursor.localize(curPos);

        // The first pixel of a row reads the whole window. Later pixels shift out the left column
        // and read only the new right one, so x must advance by one.
        if (cursor.getIntPosition(0) == border) {

            // collect all values of the local region for the first element

            elements = new double[size * size];

            for (int x = startPos[0] - border, i = 0; x <= startPos[0] + border;
                    x++, i++) {
                curPos[0] = x;
                for (int y = startPos[1] - border, j = 0;
                        y <= startPos[1] + border; y++, j++) {
                    curPos[1] = y;

                    cursor.setPosition(curPos);
                    elements[i * size + j] = cursor.get().getRealDouble();
                }
            }

        } else {
            // shift one column to the left and read the new column

            shift(elements); // shift all values to the left

            curPos[0] = startPos[0] + border;

            for (int y = startPos[1] - border, j = 0;
                    y <= startPos[1] + border; y++, j++) {
                curPos[1] = y;

                cursor.setPosition(curPos);
                // The new column at x + border fills the last block, replacing the values that
                // shift left there.
                elements[(size - 1) * size + j] = cursor.get().getRealDouble();
            }

        }
        return multiplyArrays(filter, elements);
    }

    private void createFilter() {
        // For size 3: b = 1, alpha is about 6.34 and c about 12.78. The weights truncate to 12 at
        // the centre, 4 at edge neighbours and 1 at corners.
        final double alpha = (this.size / 2
                + Math.PI / Math.sqrt(Math.log(Math.sqrt(2))));
        final double c = alpha * alpha / Math.PI;
        double sum = 0;
        double tmp = 0;
        int x = 0;
        int y;
        final int b = size / 2;
        for (int i = -b; i <= b; i++) {
            y = 0;
            for (int j = -b; j <= b; j++) {
                // The exponent is -(i*i + j*j) / b, so the falloff widens as the border grows; size
                // 1 (b = 0) has only the centre, whose exponent is 0.
                tmp = c * Math.pow(Math.E, -1.0 / Math.max(b, 1) * (i * i + j * j));
                filter[x * size + y] = (int) tmp;
                sum += filter[x * size + y];
                y++;
            }
            x++;
        }
        factor = 1.0 / sum;
    }

    private double multiplyArrays(final int[] filter2,
            final double[] elements2) {
        double res = 0;
        for (int i = 0; i < filter2.length; i++) {
            res += elements2[i] * filter2[i];
        }
        return res * factor;
    }

    /**
     * Shift elements of the array to the left by one column (size elements).
     * @param elements to shift
     */
    private void shift(final double[] elements) {
        // Copies each value size slots down; the last block is left as it was until refilled.
        for (int i = 0; i < elements.length - size; i++) {
            elements[i] = elements[(i + size)];
        }
    }
}
