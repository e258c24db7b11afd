/*
 * Builds a fixed 7x2 data matrix and a 2x2 mixing matrix with every entry 0.5, then configures a
 * deflation run for two components. The run is capped at 30 iterations and uses a Gauss contrast
 * function and an epsilon of 1e-08. It then prints both inputs and the matrix returned by
 * BradeNix.bradeNix to standard error.
 */
package org.bradenix.testing;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import org.bradenix.BradeNix;
import org.bradenix.BradeNixConfig;
import org.bradenix.contrastFunctions.GaussCFunction;
import org.knime.core.node.CanceledExecutionException;

public class BradeNixRunner {

    /**
     * Main test method.
     *
     * @param args
     *            not used.
     * @throws CanceledExecutionException
     */
    public static void main(final String[] args)
	    throws CanceledExecutionException {
	final BradeNixConfig fic = new BradeNixConfig();
	fic.setApproach(BradeNixConfig.Approach.DEFLATION);
	fic.setNumICs(2);
	fic.setMaxIterations(30);
	final DoubleMatrix2D src = makeSrc();
	final DoubleMatrix2D mixingMatrix = makeMix();
	fic.setInitialMixingMatrix(mixingMatrix);
	fic.setCf(new GaussCFunction(1));
	fic.setEpsilon(1e-08);
	System.err.println(src);
	System.err.println(mixingMatrix);
	// bradeNix takes and returns plain double arrays, so the source is converted with toArray and
	// the result is wrapped again only to print it.
	final DoubleMatrix2D unmixed = new DenseDoubleMatrix2D(BradeNix.bradeNix(
		src.toArray(), fic));
	System.err.println(unmixed);
    }

    /**
     * @return a 2x2 mixing matrix with every entry set to 0.5
     */
    private static DoubleMatrix2D makeMix() {
	return DoubleFactory2D.dense.make(2, 2, .5);
    }

    /**
     * @return a 7x2 matrix filled column by column with 1 to 14
     */
    private static DoubleMatrix2D makeSrc() {
	final DoubleMatrix2D src = new DenseDoubleMatrix2D(7, 2);
	int count = 1;
	for (int i = 0; i < 2; i++) {
	    for (int j = 0; j < 7; j++) {
		// j is the row and i the column, so counting fills column 0 first: (0,0)=1, (6,0)=7,
		// (0,1)=8, (6,1)=14.
		src.setQuick(j, i, count++);
	    }
	}
	return src;
    }
}
