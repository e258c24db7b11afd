package org.knime.neuro.misc.timeseriesprojector;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.Blas;
import cern.colt.matrix.linalg.SeqBlas;
import cern.colt.matrix.linalg.SingularValueDecomposition;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.ExecutionContext;

/**
 * Class to project huge images into correlation space
 * Allows image size bigger than max size of ArrayImg
 */
public class BlockwiseProjector<T extends RealType<T>> {
	
	private DoubleMatrix2D matrix2;
	private DoubleMatrix2D m1;
	private Algebra algebra = new Algebra();
	private static Blas blas;
	private DoubleMatrix2D result;
	
	/**
	 * Computes pinv(matrix1) times the transposed pixel-by-frame data without holding all frames
	 * at once. matrix1 needs one row per frame across all blocks, in block order. The result has
	 * one row per matrix1 column and one column per pixel.
	 */
	BlockwiseProjector ( DoubleMatrix2D matrix1, BlockwiseReader<T> reader, ExecutionContext exec ) {
		blas = SeqBlas.seqBlas;
		
		int offset = 0;
		
		// need pseudoinverse of correlation matrix
		matrix1 = svd_pseudoinverse(matrix1).viewDice();
		int nr_of_blocks = reader.nr_of_blocks();
		
		for ( int i = 0; i < nr_of_blocks; i++ ) {
			
			// Read Data in Blocks
			matrix2 = reader.readBlock(i);
			
			// Select corresponding part from correlation space matrix
			int frames = matrix2.columns();
			
			// Rows offset to offset+frames-1 match the frames of this block.
			m1 = matrix1.viewPart(offset, 0, frames, matrix1.columns() );
			
			if ( i == 0 ) {
				// The first block initialises result, and later products are summed into it in
				// place.
				result = algebra.mult(m1.viewDice(), matrix2.viewDice() );
			}
			else {
				result = add( result, algebra.mult(m1.viewDice(), matrix2.viewDice() ) );
			}
			offset += frames;
			// Progress reaches (n-1)/n after the last block and never reaches 1.
			exec.setProgress( (double) i / (double) nr_of_blocks );
		}
		
		// Set to null for better Garbage Collection
		matrix2 = null;
		m1 = null;
	}
	
	private DoubleMatrix2D svd_pseudoinverse( DoubleMatrix2D matrix ) {
    	SingularValueDecomposition svd = new SingularValueDecomposition(matrix);
    	
    	DoubleMatrix2D S = svd.getS();
    	// Singular values up to the rounding tolerance of svd.rank() count as zero.
    	double tol = Math.max(matrix.rows(), matrix.columns()) * svd.norm2() * Math.pow(2.0, -52.0);
    	
    	for ( int i = 0; i < S.rows(); i++ ) {
    		for ( int j = 0; j < S.columns(); j++ ) {
    			// Only non-zero diagonal entries are inverted; zero singular values stay zero, as
    			// a pseudoinverse requires.
    			if ( i == j && S.getQuick(i, j) > tol ) {
    				S.setQuick(i, j, 1/S.getQuick(i, j));
    			}
    		}
    	}
  	
    	// V times the transposed inverted S times U transposed.
    	return algebra.mult( algebra.mult(svd.getV(), S.viewDice()), svd.getU().viewDice() );
    }
	
	private DoubleMatrix1D add( DoubleMatrix1D A, DoubleMatrix1D B ) {
		
		for ( int i = 0; i < A.size(); i++ ) {
			A.setQuick( i, A.getQuick(i) + B.getQuick(i) );
		}
		
		return A;
	}
	
	/**
	 * Adds B into A column by column and returns A itself. B must be at least as large as A.
	 */
	private DoubleMatrix2D add( DoubleMatrix2D A, DoubleMatrix2D B ) {
		
		for ( int i = 0; i < A.columns(); i++ ) {
			A.viewColumn(i).assign( add(A.viewColumn(i), B.viewColumn(i)) );
		}
		
		return A;
	}
	
	public DoubleMatrix2D getResult() {
		return result;
	}

}
