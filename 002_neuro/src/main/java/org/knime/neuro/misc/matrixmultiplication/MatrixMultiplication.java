/*
 * Multiplies two Colt float matrices once, in the constructor, and keeps the product for
 * getResult; Colt rejects operands whose inner dimensions differ.
 */
package org.knime.neuro.misc.matrixmultiplication;

import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.algo.DenseFloatAlgebra;

public class MatrixMultiplication {

	private FloatMatrix2D result;
	private DenseFloatAlgebra algebra = new DenseFloatAlgebra();
	
	MatrixMultiplication(FloatMatrix2D matrix1, FloatMatrix2D matrix2) {
		result = algebra.mult(matrix1, matrix2);
	}

	public FloatMatrix2D getResult() {
		return result;
	}
}
