package org.knime.neuro.misc.timeseriesprojector;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.Blas;
import cern.colt.matrix.linalg.SeqBlas;
import cern.colt.matrix.linalg.SingularValueDecomposition;

public class TimeseriesProjector {

	private Algebra algebra = new Algebra();
	private static Blas blas;
	private DoubleMatrix2D result;

	TimeseriesProjector(final DoubleMatrix2D matrix1,
			final DoubleMatrix2D matrix2) {
		blas = SeqBlas.seqBlas;
		// Result is pinv(matrix1) times the transpose of matrix2, so matrix2 needs as many columns
		// as matrix1 has rows; a 3x5 matrix1 with a 4x3 matrix2 gives a 5x4 result.
		result = algebra.mult(svd_pseudoinverse(matrix1), matrix2.viewDice());

	}

	public Algebra getA() {
		return algebra;
	}

	public DoubleMatrix2D getResult() {
		return result;
	}

	private DoubleMatrix2D svd_pseudoinverse(DoubleMatrix2D matrix) {
		SingularValueDecomposition svd = new SingularValueDecomposition(matrix);
		// rewriting internals of sigma is a nasty operation but should work
		// since the pseudoinverse of sigma holds 1/x of its non-zero diagonal entries
		DoubleMatrix2D sigma = svd.getS(); 
		// Singular values up to the rounding tolerance of svd.rank() count as zero.
		double tol = Math.max(matrix.rows(), matrix.columns()) * svd.norm2() * Math.pow(2.0, -52.0);
		for (int i =0; i<sigma.rows(); i++){	
			for (int j =0; j<sigma.columns(); j++){
				if(i==j){
					// A singular value up to tol is left as zero rather than inverted, so
					// rank-deficient input yields no infinities or huge entries.
					if(sigma.getQuick(i,j)>tol){
					sigma.setQuick(i,j,1/sigma.getQuick(i,j));
					}
				}
			}
		}
		// Assembles V * S^+ (transposed) * U^T, the Moore-Penrose pseudoinverse.
		return algebra.mult(algebra.mult(svd.getV(), sigma.viewDice()),
				svd.getU().viewDice());
	}

	private DoubleMatrix1D norm(DoubleMatrix1D vector) {
		DoubleMatrix1D normed_vec = vector.copy();
		blas.dscal(1 / algebra.norm2(normed_vec), normed_vec);
		return normed_vec;
	}

}
