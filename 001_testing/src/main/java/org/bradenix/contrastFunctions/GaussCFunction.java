/*
 * Gives the fixed-point ICA update a Gaussian-weighted non-linearity and its slope; a sets the
 * width, and both fall towards zero as |u| grows.
 */
package org.bradenix.contrastFunctions;

/**
 * g(u) = u·exp(−a·u²/2), g'(u) = (1 − a·u²)·exp(−a·u²/2).
 */
public class GaussCFunction implements ContrastFunction {

    private final double a;

    public GaussCFunction(final double a) {
        this.a = a;
    }

    @Override
    public double g(final double u) {
        return u * Math.exp(-a * u * u / 2);
    }

    @Override
    public double dg(final double u) {
        return (1 - a * u * u) * Math.exp(-a * u * u / 2);
    }
}
