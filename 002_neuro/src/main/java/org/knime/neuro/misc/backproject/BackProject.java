package org.knime.neuro.misc.backproject;

import cern.colt.matrix.tfloat.FloatMatrix1D;
import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.algo.FloatBlas;
import cern.colt.matrix.tfloat.algo.SmpFloatBlas;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix1D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix2D;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;

/**
 * Back-projects time series data through spatial filters.
 * 
 * Input: [filter] 	pixels x filters
 * 		  [timeseries]  pixels x frames
 * 
 * Output: [C] frames x filters, each column the filter-weighted sum of the
 *         time series rows, divided by the sum of the filter's positive weights
 * 
 */
public class BackProject {

	private FloatMatrix2D C;

	private FloatBlas s = new SmpFloatBlas();


	/**
	 * filter is pixels x filters and timeseries is pixels x frames. timeseries needs at least as
	 * many rows as filter.
	 */
	BackProject(final FloatMatrix2D filter, final FloatMatrix2D timeseries, final ExecutionContext exec)
			throws CanceledExecutionException {
		// initialize
		C = new DenseFloatMatrix2D(timeseries.columns(), filter.columns());

		for (int i = 0; i < filter.columns(); i++) {
			// spatial filter
			FloatMatrix1D image = filter.viewColumn(i);
			
			
			FloatMatrix1D m = new DenseFloatMatrix1D(timeseries.columns());
			int count = 0;
			double sum = 0;
			// go through the spatial filter pixel by pixel
			for (int j = 0; j < image.size(); j++) {
				// The row is copied because dscal scales in place, and scaling the view itself
				// would overwrite the input time series.
				FloatMatrix1D n = timeseries.viewRow(j).copy();
				s.dscal(image.getQuick(j),n);
				
				// count and sum the filter values larger 0
				if (image.getQuick(j) > 0) {
					count++;
					sum += image.getQuick(j);
				}
				
				m = add(m,n);
			}
			
			// normalise by the summed positive filter weights (a filter without any is left
			// unscaled)
			if (sum > 0)
				s.dscal(1/(float)sum ,m);
			
			C.viewColumn(i).assign(m);
			
			// output
			try {
				exec.checkCanceled();
				exec.setProgress((float)i/(float)filter.columns());
			} catch (CanceledExecutionException e) {
				throw e;
			}
			
		}
	}

	public FloatMatrix2D getC() {
		return C;
	}
	
	private FloatMatrix1D add(final FloatMatrix1D A, final FloatMatrix1D B) {
		FloatMatrix1D result = new DenseFloatMatrix1D((int)A.size());
		
		for (int i = 0; i < A.size(); i++) {
			result.setQuick(i, A.getQuick(i) + B.getQuick(i));
		}
		
		return result;
	}
	
	private FloatMatrix2D add(final FloatMatrix2D A, final FloatMatrix2D B) {
		FloatMatrix2D result = new DenseFloatMatrix2D(A.rows(), A.columns());

		for (int i = 0; i < A.columns(); i++) {
			result.viewColumn(i).assign(add(A.viewColumn(i), B.viewColumn(i)));
		}

		return result;
	}

}
