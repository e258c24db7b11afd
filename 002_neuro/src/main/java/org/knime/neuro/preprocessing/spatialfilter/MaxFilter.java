package org.knime.neuro.preprocessing.spatialfilter;

import java.util.Arrays;
import java.util.LinkedList;

import net.imglib2.RandomAccess;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

/**
 * Maximum over a size x size window in dimensions 0 and 1 at every index of filterDim, with other
 * dimensions held at 0.
 */
public final class MaxFilter< T extends RealType< T>> implements Filter<T> {


    private int size;

    private int border;

    private int numDim;

    private int filterDim;

    /**
     * Window values stored column by column (x outer, y inner), oldest column first. The list
     * carries state between calls, so an instance runs one image at a time.
     */
    private LinkedList<Double> elements;

    private double[] sortElements;

    /**
     * Constructor.
     */
    public MaxFilter() {
        this(2); // default work on Z
    }

    /**
     * Constructor.
     * @param filterDimension dimension to filter
     */
    public MaxFilter(final int filterDimension) {
        this(filterDimension, 3); // default filterMatrix 3 x 3

    }

    /**
     * Constructor.
     * @param filterDimension dimension to filter
     * @param size number 3,5,7,9...
     */
    public MaxFilter(final int filterDimension, final int size) {

        this.setFilterSize(size);
        this.filterDim = filterDimension;
        this.elements = new LinkedList<Double>();
    }

    /**
     * Setter.
     * @param size filter matrix (1, 3, 5,...)
     */
    public void setFilterSize(final int size) {
        if (size > 0 && size % 2 != 0) {
            this.size = size;
            this.border = size / 2;
            // Scratch array sized to the window and reused for every pixel.
            this.sortElements = new double[size * size];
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
     * Gets the maximum element of a matrix coloring the
     * concerned pixel with the calculated value.
     * Uses Arrays.sort.
     * @param cursor actual position in image
     * @return value of the maximum
     */
    private double calcFilterResult(final RandomAccess< T> cursor) {
        final int[] startPos = new int[numDim];
        final int[] curPos = new int[numDim];
        cursor.localize(startPos);
        cursor.localize(curPos);

        // The first pixel of a row reads the whole window. Later pixels replace only one column,
        // which holds because x advances by one.
        if (cursor.getIntPosition(0) == border) {
            elements.clear();

            for (int x = startPos[0] - border; x <= startPos[0] + border; x++) {
                curPos[0] = x;
                for (int y = startPos[1] - border; y <= startPos[1] + border;
                        y++) {
                    curPos[1] = y;

                    cursor.setPosition(curPos);
                    elements.add(cursor.get().getRealDouble());
                }
            }

        } else {
            // remove first size elements
            for (int i = 0; i < size; i++) {
                elements.poll();
            }


            // The new right column at x + border is appended after the left one is polled, so the
            // list stays in column order.
            curPos[0] = startPos[0] + border;
            for (int y = startPos[1] - border; y <= startPos[1] + border; y++) {
                curPos[1] = y;

                cursor.setPosition(curPos);
                elements.add(cursor.get().getRealDouble());
            }

        }

        // The copy is sorted instead of the list so the list keeps column order for the next poll.
        for (int i = 0; i < sortElements.length; i++) {
            sortElements[i] = elements.get(i);
        }

        Arrays.sort(sortElements);

        // Arrays.sort places NaN last, so any NaN in the window makes the result NaN.
        return sortElements[sortElements.length - 1];
    }
}
