/*
 * Builds random matrices from one shared generator, so every call draws from the same sequence.
 */
package org.bradenix.math;

import java.util.Random;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

public final class MatrixUtils {

    /**
     * Created without a seed, so the values differ from run to run.
     */
    private static final Random RANDOM = new Random();

    private MatrixUtils() {
    }

    /**
     * @return a rows x cols matrix of independent values, uniform in [0,1)
     */
    public static DoubleMatrix2D rand2dMatrix(final int rows, final int cols) {
        final DoubleMatrix2D m = new DenseDoubleMatrix2D(rows, cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // nextDouble never returns 1, so every entry lies in [0,1).
                m.setQuick(i, j, RANDOM.nextDouble());
            }
        }
        return m;
    }
}
