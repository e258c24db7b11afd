/*
 * Combines two tables of image stacks frame by frame using one of four arithmetic operations, and
 * the whole computation runs in the constructor. Each table is read through its own ReadData
 * iterator. The iterator yields every frame as a flat vector of width*height values. Each
 * first-table frame is scaled by c1, combined with the matching second-table frame scaled by c2,
 * and stored as the next matrix column, which getResult hands back.
 */
package org.knime.neuro.preprocessing.imagearithmetic;

import cern.colt.matrix.tfloat.FloatMatrix1D;
import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix2D;

import net.imglib2.type.numeric.RealType;

import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;

public class ImageArithmetic<T extends RealType<T>> {

	/**
	 * There is one row per pixel of the first table and one column per first-table frame, and
	 * pixel (x, y) sits in row y*width + x.
	 */
	private FloatMatrix2D matrix;
	private int m_colIndex = 0;

	private int selectedDim = 2;

	float constant1;
	float constant2;

	ImageArithmetic(final BufferedDataTable table1,
			final BufferedDataTable table2, final String operation,
			final float c1, final float c2, final ExecutionContext exec) throws CanceledExecutionException {

		this.constant1 = c1;
		this.constant2 = c2;

		ReadData<T> reader1 = new ReadData<T>(table1, m_colIndex, selectedDim);
		ReadData<T> reader2 = new ReadData<T>(table2, m_colIndex, selectedDim);

		int width1 = reader1.getWidth();
		int height1 = reader1.getHeight();
		int frames1 = reader1.getNoOfFrames();

		// The matrix is sized from the first table alone, so the output has exactly frames1
		// columns whatever the second table's length.
		matrix = new DenseFloatMatrix2D(width1 * height1, frames1);
		FloatMatrix1D image1, image2;

		// the second movie is restarted whenever it is exhausted
		if (operation.equals("addition")) {
			int i = 0;
			while (reader1.hasNext()) {
				image1 = reader1.next();
				image2 = reader2.next();
				matrix.viewColumn(i).assign(add(image1, image2));
				// With frames1 = 6 and frames2 = 3, columns 0 to 5 pair with second-table frames
				// 0, 1, 2, 0, 1, 2; the check follows next() so the new reader is ready for the
				// following column.
				if (!reader2.hasNext()) {
					reader2 = new ReadData<T>(table2, m_colIndex, selectedDim);
				}
				// Progress is reported before i is incremented, so it runs from 0 up to
				// (frames1-1)/frames1.
				exec.setProgress((double) i / (double) frames1);
				try {

					exec.checkCanceled();

				} catch (CanceledExecutionException e) {

					throw e;

				}
				i++;
			}
		}

		if (operation.equals("subtraction")) {
			int i = 0;
			while (reader1.hasNext()) {
				image1 = reader1.next();
				image2 = reader2.next();
				matrix.viewColumn(i).assign(subtract(image1, image2));
				if (!reader2.hasNext()) {
					reader2 = new ReadData<T>(table2, m_colIndex, selectedDim);
				}
				exec.setProgress((double) i / (double) frames1);
				try {

					exec.checkCanceled();

				} catch (CanceledExecutionException e) {

					throw e;

				}
				i++;
			}
		}

		if (operation.equals("division")) {
			int i = 0;
			while (reader1.hasNext()) {
				image1 = reader1.next();
				image2 = reader2.next();
				matrix.viewColumn(i).assign(divide(image1, image2));
				if (!reader2.hasNext()) {
					reader2 = new ReadData<T>(table2, m_colIndex, selectedDim);
				}
				exec.setProgress((double) i / (double) frames1);
				try {

					exec.checkCanceled();

				} catch (CanceledExecutionException e) {

					throw e;

				}
				i++;
			}
		}

		if (operation.equals("multiplication")) {
			int i = 0;
			while (reader1.hasNext()) {
				image1 = reader1.next();
				image2 = reader2.next();
				matrix.viewColumn(i).assign(multiply(image1, image2));
				if (!reader2.hasNext()) {
					reader2 = new ReadData<T>(table2, m_colIndex, selectedDim);
				}
				exec.setProgress((double) i / (double) frames1);
				try {

					exec.checkCanceled();

				} catch (CanceledExecutionException e) {

					throw e;

				}
				i++;
			}
		}

	}

	/**
	 * For an operation name that matches none of the four branches, no column was written.
	 */
	public FloatMatrix2D getResult() {

		return matrix;

	}

	/**
	 * Each helper computes c1*A[i] op c2*B[i] element by element and writes into A itself;
	 * ReadData.next builds a new vector for every frame, so each call changes only its own frame.
	 */
	private FloatMatrix1D subtract(FloatMatrix1D A, FloatMatrix1D B) {

		FloatMatrix1D result = A;

		for (int i = 0; i < A.size(); i++) {

			// With c1 = 2, c2 = 1, A[i] = 5 and B[i] = 3, the pixel becomes 2*5 - 1*3 = 7.
			result.setQuick(i, constant1 * A.getQuick(i) - constant2
					* B.getQuick(i));

		}

		return result;
	}

	private FloatMatrix1D add(FloatMatrix1D A, FloatMatrix1D B) {

		FloatMatrix1D result = A;

		for (int i = 0; i < A.size(); i++) {

			result.setQuick(i, constant1 * A.getQuick(i) + constant2
					* B.getQuick(i));
		}

		return result;
	}

	private FloatMatrix1D divide(FloatMatrix1D A, FloatMatrix1D B) {

		FloatMatrix1D result = A;

		for (int i = 0; i < A.size(); i++) {

			// The constant scales the divisor as well: c1 = 2, c2 = 4, A[i] = 8, B[i] = 1 gives 16
			// / 4 = 4; a zero in B yields Infinity or NaN under float arithmetic.
			result.setQuick(i, constant1 * A.getQuick(i) / (constant2
					* B.getQuick(i)));
		}

		return result;
	}

	private FloatMatrix1D multiply(FloatMatrix1D A, FloatMatrix1D B) {

		FloatMatrix1D result = A;

		for (int i = 0; i < A.size(); i++) {

			result.setQuick(i, constant1 * A.getQuick(i) * (constant2
					* B.getQuick(i)));

		}

		return result;
	}

}
