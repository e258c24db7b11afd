/*
 * Box-averages a copy of an image. For every plane along filterDim, each pixel at least border
 * away from the edges of dimensions 0 and 1 gets the mean of the size-by-size window around it.
 * runfilter visits x fastest and calls calcFilterResult once per pixel. That method carries cSums
 * and overallSum from one call to the next: it rebuilds them at each row start and otherwise
 * slides the window one column. Pixels nearer the edges keep their copied source value.
 */
package org.knime.neuro.preprocessing.spatialfilter;

import java.util.LinkedList;

import net.imglib2.RandomAccess;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

public final class AvgFilter< T extends RealType< T >> implements Filter< T> {

    private int size;

    private int border;

    private int numDim;

    private int filterDim;

    /**
     * Running total of the entries in cSums, i.e. the sum over the whole window.
     */
    private double overallSum;

    /**
     * One sum per window column, oldest (leftmost) first; it holds size entries after each call.
     */
    private LinkedList<Double> cSums;

    /**
     * Constructor.
     */
    public AvgFilter() {
        this(2);
    }

    /**
     * Constructor.
     * @param filterDimension dimension to filter
     */
    public AvgFilter(final int filterDimension) {
        this(filterDimension, 3); // default filterMatrix 3 x 3

    }

    /**
     * Constructor.
     * @param filterDimension dimension to filter
     * @param size number 3,5,7,9...
     */
    public AvgFilter(final int filterDimension, final int size) {
        // Rejects zero, negative and even sizes; size 4 or 0 throws, while 1 gives a window of the
        // pixel alone.
        if (size > 0 && size % 2 != 0) {
            this.size = size;
            overallSum = 0;
            // Pixels on each side of the centre; size 5 gives border 2, so x runs from 2 to
            // dim[0]-3.
            this.border = size / 2;
            this.filterDim = filterDimension;
            this.cSums = new LinkedList<Double>();
        } else {
            throw new IllegalArgumentException(
                    "Size have to be larger than zero and uneven");
        }
    }

    /**
     * Setter.
     * @param size filter matrix (1, 3, 5,...)
     */
    public void setFilterSize(final int size) {
        // cSums is not cleared here, but the next row start in calcFilterResult rebuilds it with
        // the new size.
        if (size > 0 && size % 2 != 0) {
            this.size = size;
            this.border = size / 2;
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
        // Kept in a field so calcFilterResult can size its position arrays.
        numDim = srcImg.numDimensions();
        // Results go into a copy, so reads from srcImg always see unfiltered values.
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

                // x must increase by one per call within a row, because calcFilterResult reuses
                // the previous window's column sums.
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
     * Calculates the arithmetic average grey level in a matrix coloring the
     * concerned pixel with the calculated value.
     * @param cursor actual position in image
     * @return calculated value of a pixel
     */
    private double calcFilterResult(final RandomAccess< T> cursor) {
        final int[] startPos = new int[numDim];
        final int[] curPos = new int[numDim];
        cursor.localize(startPos);
        cursor.localize(curPos);
        double sum = 0;

        // At the first x of a row there is no previous window, so all size column sums are
        // computed from scratch.
        if (cursor.getIntPosition(0) == border) {
            cSums.clear();
            overallSum = 0.0;

            for (int x = startPos[0] - border; x <= startPos[0] + border; x++) {
                curPos[0] = x;
                sum = 0;
                for (int y = startPos[1] - border; y <= startPos[1] + border; y++) {
                    curPos[1] = y;
                    cursor.setPosition(curPos);
                    sum += cursor.get().getRealDouble();
                }
                cSums.add(sum);
                overallSum += sum;
            }

        } else {
            // Drops the leftmost column's sum and then adds the new right column. For size 3 at
            // x=2, the sum for column 0 is removed and the sum for column 3 is added.
            overallSum = overallSum - cSums.poll();

            curPos[0] = startPos[0] + border;
            for (int y = startPos[1] - border; y <= startPos[1] + border; y++) {
                curPos[1] = y;
                cursor.setPosition(curPos);
                sum += cursor.get().getRealDouble();

            }
            cSums.add(sum);
            // The window total is divided by size*size; for size 3 and all pixels 9, 81/9 gives 9.
            overallSum += sum;
        }
        // calculate the average
        return overallSum / (size * size);
    }
}
