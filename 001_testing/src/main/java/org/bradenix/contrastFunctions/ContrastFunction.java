package org.bradenix.contrastFunctions;

/**
 * Non-linearity g of the fixed-point ICA iteration and its derivative g'.
 */
public interface ContrastFunction {

    double g(double u);

    double dg(double u);
}
