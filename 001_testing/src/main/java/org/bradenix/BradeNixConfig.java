package org.bradenix;

import org.bradenix.contrastFunctions.ContrastFunction;
import org.bradenix.contrastFunctions.GaussCFunction;

import cern.colt.matrix.DoubleMatrix2D;

/**
 * Settings of {@link BradeNix#bradeNix(double[][], BradeNixConfig)}.
 */
public class BradeNixConfig {

    /** How the components are estimated. */
    public enum Approach {
        /** One component at a time, orthogonalised against the earlier ones. */
        DEFLATION
    }

    private Approach approach = Approach.DEFLATION;
    /** Number of components; 0 or less means as many as the data's rank. */
    private int numICs = 0;
    /** Per component. */
    private int maxIterations = 1000;
    private double epsilon = 1e-6;
    /** d x numICs start, or null for unit vectors in the whitened space. */
    private DoubleMatrix2D initialMixingMatrix = null;
    private ContrastFunction cf = new GaussCFunction(1);

    public BradeNixConfig() {
    }

    public Approach getApproach() {
        return approach;
    }

    public void setApproach(final Approach approach) {
        this.approach = approach;
    }

    public int getNumICs() {
        return numICs;
    }

    public void setNumICs(final int numICs) {
        this.numICs = numICs;
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    public void setMaxIterations(final int maxIterations) {
        this.maxIterations = maxIterations;
    }

    public double getEpsilon() {
        return epsilon;
    }

    public void setEpsilon(final double epsilon) {
        this.epsilon = epsilon;
    }

    public DoubleMatrix2D getInitialMixingMatrix() {
        return initialMixingMatrix;
    }

    public void setInitialMixingMatrix(final DoubleMatrix2D initialMixingMatrix) {
        this.initialMixingMatrix = initialMixingMatrix;
    }

    public ContrastFunction getCf() {
        return cf;
    }

    public void setCf(final ContrastFunction cf) {
        this.cf = cf;
    }
}
