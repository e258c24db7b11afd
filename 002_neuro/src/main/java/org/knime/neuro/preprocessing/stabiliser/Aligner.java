package org.knime.neuro.preprocessing.stabiliser;

import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.Blas;
import cern.colt.matrix.linalg.SeqBlas;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the shift of each frame against a reference frame. Frames are flat vectors of
 * height*width values in row-major order, so index = row * width + column.
 */
public class Aligner {
	private int width, height;
	private int shift_range;
	private DoubleMatrix1D previous_frame;
	private List<Integer> x_shift, y_shift;
	private int offset_x, offset_y;
	private Algebra algebra;
	private static Blas blas = SeqBlas.seqBlas;

	// Constructor
	Aligner(int w, int h, DoubleMatrix1D first_frame, int range) {
		algebra = new Algebra();
		width = w;
		height = h;
		previous_frame = first_frame;
		// The reference is scaled in place, so the caller's first_frame is changed too. It is not
		// copied here, unlike in set_reference.
		blas.dscal(1.0 / algebra.norm2(previous_frame), previous_frame);
		shift_range = range;
		x_shift = new ArrayList<Integer>();
		y_shift = new ArrayList<Integer>();
		offset_x = 0;
		offset_y = 0;
	}
	
	/**
	 * Sets the shift range in pixels in which the cross-correlation look for matches.
	 * 
	 * @param shift
	 */
	public void set_shift_range(int shift) {
		shift_range = shift;
	}

	/**
	 * Aligns the frame according to the previous frame and shifts the unnormalised frame
	 * accordingly.
	 * @param frame
	 * @return
	 */
	public DoubleMatrix1D align(DoubleMatrix1D frame, DoubleMatrix1D unnormalised_frame) {
		// The incoming frame is scaled in place before matching, so the caller's vector is
		// changed. Only unnormalised_frame is shifted and returned.
		blas.dscal(1.0 / algebra.norm2(frame), frame);
		int shift[] = cross_correlation(frame, previous_frame, shift_range);
		// getMax gives grid indices 0..shift_range-1, and subtracting half the range turns them
		// into signed shifts. For example, with range 10 an index of 7 becomes a shift of 2, and
		// the reachable shifts are -5..4.
		int x = shift[0] - (shift_range / 2);
		int y = shift[1] - (shift_range / 2);
		// Adding the offset taken at the last set_reference keeps every stored shift relative to
		// the first reference.
		x += offset_x;
		y += offset_y;
		x_shift.add(x);
		y_shift.add(y);
		unnormalised_frame = shift_frame(unnormalised_frame, x, y);
		return unnormalised_frame;
	}

	/**
	 * Computes the cross-correlation of the frames, treated as 1d arrays, for every shift
	 * within the shift range and returns the indices of its maximum.
	 * @param A
	 * @param B
	 * @param shift_range
	 * @return
	 */
	private int[] cross_correlation(DoubleMatrix1D A, DoubleMatrix1D B, int shift_range) {
		// One correlation is computed per candidate shift, so the cost grows with shift_range
		// squared times the frame size.
		double[][] cross_correlations = new double[shift_range][shift_range];
		for (int i = 0; i < shift_range; i++) {
			for (int j = 0; j < shift_range; j++) {
				cross_correlations[i][j] = cc(A, B, i - shift_range / 2, 
						j - shift_range / 2);
			}
		}
		return getMax(cross_correlations);
	}

	/**
	 * Returns the coordinates of the argmax of the 2D matrix.
	 * @param matrix
	 * @return
	 */
	private int[] getMax(double[][] matrix) {
		// Because the test is strict, ties keep the first entry found.
		double max = -Double.MAX_VALUE;
		int[] max_coord = new int[]{-1, -1};
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[0].length; j++) {
				if (matrix[i][j] > max) {
					max_coord[0] = i;
					max_coord[1] = j;
					max = matrix[i][j];
				}
			}
		}
		return max_coord;
	}
	
	/**
	 * Divides the dot product of A and the shifted B by the number of overlapping positions.
	 * @param A
	 * @param B
	 * @return
	 */
	private double cc(DoubleMatrix1D A, DoubleMatrix1D B, int x_shift, int y_shift) {
		double sum = 0;
		// The 2D shift becomes one flat offset: x_shift moves whole rows and y_shift moves single
		// positions. For example, with width 100, x -2 and y 3, the offset is -197. At row ends,
		// column shifts run into the neighbouring row.
		int shift = width * x_shift + y_shift;
		int norm = 0;
		for (int i = 0; i < A.size(); i++) {
			if ((i + shift) >= 0 && (i + shift) < A.size()) {
				sum += A.get(i) * B.get(i + shift);
				norm += 1;
			}
		}
		// Dividing by the overlap count keeps large shifts, which have fewer overlapping
		// positions, comparable with small ones.
		return sum / norm;
	}

	/**
	 * Creates a new shifted matrix with the same shape as the original (which has blank space where
	 * it has a shift).
	 * Returns the shifted frame.
	 * @param A
	 * @param shift_x
	 * @param shift_y
	 * @return
	 */
	private DoubleMatrix1D shift_frame(DoubleMatrix1D A, int shift_x, int shift_y) {
		// The new vector starts at zero, so pixels with no source position stay 0.
		DoubleMatrix1D new_frame = new DenseDoubleMatrix1D(height * width);
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// Target pixel (i, j) takes source row i - shift_x and column j - shift_y. Columns
				// outside the row are skipped rather than wrapped.
				int x_pos = (i * width) - (shift_x * width);
				int y_pos = j - shift_y;
				if (x_pos >= 0 && x_pos < A.size() && y_pos >= 0 && y_pos < width) {
					new_frame.setQuick(i * width + j, A.get(x_pos + y_pos));
				}
			}
		}
		return new_frame;
	}

	/**
	 * The frame is copied, so the caller's data is not rescaled. At least one align call must come
	 * first: with no shifts recorded, get(-1) throws IndexOutOfBoundsException.
	 */
	public void set_reference(DoubleMatrix1D frame) {
		previous_frame = frame.copy();
		blas.dscal(1.0 / algebra.norm2(previous_frame), previous_frame);
		offset_x = x_shift.get(x_shift.size() - 1);
		offset_y = y_shift.get(y_shift.size() - 1);
	}

	/**
	 * Uses the most recent cumulative shift and has the same precondition as set_reference.
	 */
	public DoubleMatrix1D shift_to_reference(DoubleMatrix1D frame) {
		return shift_frame(frame, x_shift.get(x_shift.size() - 1), y_shift.get(y_shift.size() - 1));
	}

	/**
	 * Replaces the reference but keeps the current offsets.
	 */
	public void set_reference_no_offset(DoubleMatrix1D frame) {
		previous_frame = frame.copy();
		blas.dscal(1.0 / algebra.norm2(previous_frame), previous_frame);
	}

	/**
	 * The live list is returned, so changes made by the caller affect later bounds.
	 */
	public List<Integer> get_x_shift() {
		return x_shift;
	}
	
	public List<Integer> get_y_shift() {
		return y_shift;
	}
	
	/**
	 * Returns {min, max} of the recorded shifts. With no shifts it returns {Integer.MAX_VALUE,
	 * Integer.MIN_VALUE}.
	 */
	public int[] get_x_bounds() {
		int[] bounds = new int[2];
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < x_shift.size(); i++) {
			if (x_shift.get(i) < min) {
				min = x_shift.get(i);
			}
			if (x_shift.get(i) > max) {
				max = x_shift.get(i);
			}
		}
		bounds[0] = min;
		bounds[1] = max;
		return bounds;
	}
	
	public int[] get_y_bounds() {
		int[] bounds = new int[2];
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < y_shift.size(); i++) {
			if (y_shift.get(i) < min) {
				min = y_shift.get(i);
			}
			if (y_shift.get(i) > max) {
				max = y_shift.get(i);
			}
		}
		bounds[0] = min;
		bounds[1] = max;
		return bounds;
	}

	private DoubleMatrix1D add(DoubleMatrix1D A, DoubleMatrix1D B) {
		DoubleMatrix1D result = new DenseDoubleMatrix1D(A.size());
		for (int i = 0; i < A.size(); i++) {
			result.setQuick(i, A.getQuick(i) + B.getQuick(i));
		}
		return result;
	}

	private DoubleMatrix2D add(DoubleMatrix2D A, DoubleMatrix2D B) {
		DoubleMatrix2D result = new DenseDoubleMatrix2D(A.rows(), A.columns());
		for (int i = 0; i < A.columns(); i++) {
			result.viewColumn(i).assign(add(A.viewColumn(i), B.viewColumn(i)));
		}
		return result;
	}
}
