/*
 * Generates a random 20x10 matrix and prints it. It then prints two PCA results for it: one using
 * a ToNComponentsEVFilter of 10, and one using a composite filter holding a HardEVFilter(.3,
 * true).
 */
package org.bradenix.testing;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import org.bradenix.EVfilters.CompositeEVFilter;
import org.bradenix.EVfilters.HardEVFilter;
import org.bradenix.EVfilters.ToNComponentsEVFilter;
import org.bradenix.PCA;
import org.bradenix.math.MatrixUtils;

public class PCARunner {
    public static void main(final String[] args) {

	final DoubleMatrix2D rMat = MatrixUtils.rand2dMatrix(20, 10);
	System.out.println("Original matrix:");
	System.out.println(rMat);

	// Created empty and given its HardEVFilter only just before the second pca call.
	final CompositeEVFilter evf = new CompositeEVFilter();

	System.out.println("Original matrix after unfiltered PCA:");
	System.out.println(new DenseDoubleMatrix2D(PCA.pca(rMat.toArray(),
		new ToNComponentsEVFilter(10))));

	System.out
		.println("After filtering out eigenvalues smaller than 30% the largest:");
	evf.add(new HardEVFilter(.3, true));
	System.out.println(new DenseDoubleMatrix2D(PCA
		.pca(rMat.toArray(), evf)));
    }
}
