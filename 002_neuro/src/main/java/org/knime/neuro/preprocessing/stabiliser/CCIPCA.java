/*
 * Keeps k basis vectors as the columns of a matrix with one row per input element, and refines
 * them one input at a time. Each updateV call walks the columns in order. It blends a column with
 * the current residue, then removes from the residue its projection onto the normalised new
 * column, so each later column sees only what the earlier ones leave. Inputs must be numbered from
 * 1 upward across calls. get_current_V hands out the live matrix, which later updates keep
 * changing.
 */
package org.knime.neuro.preprocessing.stabiliser;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.Blas;
import cern.colt.matrix.linalg.SeqBlas;

public class CCIPCA {
	private DoubleMatrix2D CCIPCA_vectors;
	private int k, number_of_columns;
	private Algebra algebra;
	private static Blas blas;
	
	// Constructor
	CCIPCA(int dimensions, int num_columns) {
		algebra = new Algebra();
		blas = SeqBlas.seqBlas;
		
		k = dimensions;
		number_of_columns = num_columns;
		
		// Ones go on the diagonal; when k exceeds number_of_columns, the extra columns stay all
		// zero until their first update.
		CCIPCA_vectors = new DenseDoubleMatrix2D(number_of_columns, k);
		for (int i = 0; i < number_of_columns; i++) {
			for (int j = 0; j < k; j++) {
				if (i == j) {
					CCIPCA_vectors.set(i, j, 1);
				}
			}
		}
	}
	
	public void updateV(DoubleMatrix1D current_input, int input_nr) {
		// not normalised
		DoubleMatrix1D residue = current_input.copy();
		
		for (int i = 0; i < k; i++) {
			
			// Weights give a running average over inputs. input_nr 1 gives w1 = 0, so the old
			// column is dropped and the residue itself starts it, as it also starts a column that is
			// still all zero. input_nr 4 gives w1 0.75 and w2 0.25. input_nr must be at least
			// 1.
			double w2 = 1.0 / input_nr;
			double w1 = 1.0 - w2;
			
			this.CCIPCA_vectors.viewColumn(i).assign(update_internal(this.CCIPCA_vectors.viewColumn(i), 
					residue, w1, w2));
			
			// norm returns a copy, so project_vector scales that copy and not the stored column.
			// E.g. residue (3,4) with unit column (1,0) gives projection (3,0) and new residue
			// (0,4).
			residue.assign (compute_residue(residue, 
							this.norm(this.CCIPCA_vectors.viewColumn(i))));
			
		}
	}
	
    public DoubleMatrix2D get_current_V() {
        return CCIPCA_vectors;
    }
    
    private DoubleMatrix1D update_internal(DoubleMatrix1D vector, DoubleMatrix1D residue, 
    		double w1, double w2) {
    	
    	DoubleMatrix1D vec_copy = vector.copy();
    	DoubleMatrix1D res = residue.copy();
    	if (w1 == 0 || algebra.norm2(vector) == 0) return res;
    	
        blas.dscal(w1, vec_copy);
        // The result is w1*vector + w2*residue*(vector·residue)/|vector|. E.g. vector (2,0),
        // residue (1,1) and w1 = w2 = 0.5 give (1,0) + (0.5,0.5) = (1.5,0.5).
        double r = algebra.mult(vector, residue);
        blas.dscal(r, res);
        blas.dscal(1.0 / algebra.norm2(vector), res);
        blas.dscal(w2, res);
        
        return add(vec_copy, res);
    }

    private DoubleMatrix1D compute_residue(DoubleMatrix1D residue, DoubleMatrix1D normed_vector) {
        DoubleMatrix1D projection = project_vector(residue, normed_vector);
        return subtract(residue, projection);
    }
    
    private DoubleMatrix1D norm(DoubleMatrix1D vector) {
    	DoubleMatrix1D normed_vec = vector.copy();
    	blas.dscal(1.0 / algebra.norm2(normed_vec), normed_vec);
    	return normed_vec;
    }

    private DoubleMatrix1D add(DoubleMatrix1D A, DoubleMatrix1D B) {
        DoubleMatrix1D result = new DenseDoubleMatrix1D(A.size());
        for (int i = 0; i < A.size(); i++) {
            result.setQuick(i, A.getQuick(i) + B.getQuick(i));
        }
        return result;
    }
    
    private DoubleMatrix1D subtract(DoubleMatrix1D A, DoubleMatrix1D B) {
        DoubleMatrix1D result = new DenseDoubleMatrix1D(A.size());
        for (int i = 0; i < A.size(); i++) {
            result.setQuick(i, A.getQuick(i) - B.getQuick(i));
        }
        return result;
    }

    // Scales B in place to the projection of A onto B
    private DoubleMatrix1D project_vector(DoubleMatrix1D A, DoubleMatrix1D B) {
    	double ab = A.zDotProduct(B);
        ab /= algebra.norm2(B);
        blas.dscal(ab, B);
        return B;
    }

    private double project(DoubleMatrix1D A, DoubleMatrix1D B) {
        double ab = A.zDotProduct(B);
        ab /= algebra.norm2(B);
        return ab;
    }

}
