/*
 * Chooses k columns (pixels) of a matrix as vertices by greedy deflation and turns the resulting
 * loadings into a pixel label map. The constructor runs the whole selection, so getVertices and
 * get_V are ready as soon as it returns. The input matrix is consumed in place and is left as the
 * residual. Each round normalises the chosen column to u, stores max(0, matrixᵀu) as the next row
 * of V and subtracts u·vᵀ from the matrix. get_map reads V and may zero entries in it, so calling
 * it changes what get_V returns afterwards.
 */
package org.knime.neuro.dimreduction.convexcone;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.algo.DoubleBlas;
import cern.colt.matrix.tdouble.algo.SmpDoubleBlas;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.knime.core.node.ExecutionMonitor;

public class FitPolygon {

	private DoubleMatrix2D matrix;
	private DoubleMatrix2D original_matrix;
	private int k;
	private List<Integer> vertices;

	private int width;
	private int height;
	private DenseDoubleAlgebra algebra = new DenseDoubleAlgebra();
	private DoubleBlas blas = new SmpDoubleBlas();
	/**
	 * Loading matrix with k rows and one column per pixel. Row r holds the clipped projections for
	 * the r-th vertex.
	 */
	DoubleMatrix2D V;
	private ExecutionMonitor exe;
	/**
	 * Added to every norm before dividing, so a zero vector never produces a division by zero.
	 */
	final double epsilon = 5.562684646268003e-309;
	
	FitPolygon(DoubleMatrix2D input, int num_vertices, int w, int h, ExecutionMonitor exec) {
		this.exe = exec;
		
		vertices = new ArrayList<Integer>();
		matrix = input;
		original_matrix = matrix.copy();
		k = num_vertices;
		V = new DenseDoubleMatrix2D(k, matrix.columns());
		
		width = w;
		height = h;

		System.out.println(matrix.rows() + ", " + matrix.columns());
		volume_maximisation();

	}

	public DoubleMatrix2D get_V(){
		return V;
	}
	
	public DoubleMatrix2D get_matrix() {
		return matrix;
	}

	private void volume_maximisation() {

		
		int start = 0;
		double max = Double.NEGATIVE_INFINITY;

		int max_pos = -1;
		// u1 is column 0 normalised. Its component is removed from every column before the first
		// vertex is picked.
		DoubleMatrix1D u1 = norm(matrix.viewColumn(0).copy());
		
		// matrix2 is the same object as matrix, so the loop below rewrites matrix itself.
		DoubleMatrix2D matrix2 = matrix;
		
		for (int r = 0; r < matrix.columns(); r++) {
			DoubleMatrix1D vector = matrix.viewColumn(r).copy();
			matrix2.viewColumn(r).assign(subtract(vector, project_vector(vector, u1)));
		}
		
		// getMaxLocation returns value, row and column. The column holding the largest remaining
		// entry becomes the first vertex.
		double[] m = matrix2.getMaxLocation();
		start = (int) m[2]; 
		max = Double.NEGATIVE_INFINITY;
		max_pos = -1;
		

		vertices.add(start);
		System.out.println("0: " + start);

		DoubleMatrix1D u = norm(matrix.viewColumn(start).copy());
		// Takes the dot product of u with each pixel column and sets negatives to 0, giving the
		// vertex's nonnegative loading for every pixel.
		DoubleMatrix1D v = project_negative_to_zero(algebra.mult(matrix.viewDice(), u));
		V.viewRow(0).assign(v);
		
		// Subtracting u·vᵀ shrinks the signal this vertex explains, so the next round's
		// largest-norm column comes from what remains.
		matrix = residual(matrix, u, v);
		
		int n = matrix.columns();
		
		for (int k_index = 1; k_index < k; k_index++) {
			// Progress runs from 1/k up to (k-1)/k.
			exe.setProgress((float)k_index/k);
			max = Double.NEGATIVE_INFINITY;
			max_pos = -1;

			for (int i = 0; i < n; i++) {
				double score = algebra.norm2(matrix.viewColumn(i));
				// Chosen columns are skipped, so vertices stay distinct while k does not exceed
				// the column count. Because the comparison is strict, ties keep the lowest index.
				if (score > max && !vertices.contains(i)) {
					max_pos = i;
					max = score;
				}
			}

			vertices.add(max_pos);
			System.out.println(k_index + ": " + max_pos);
			u = norm(matrix.viewColumn(max_pos).copy());
			v = project_negative_to_zero(algebra.mult(matrix.viewDice(), u));
			V.viewRow(k_index).assign(v); 
			matrix = residual(matrix, u, v);
		}
		
	}

	/**
	 * Works in place, subtracting v[i]·u from each column i (matrix -= u·vᵀ), and returns the same
	 * object. Example: u=(1,0) and v[i]=3 turn column (5,2) into (2,2).
	 */
	private DoubleMatrix2D residual(DoubleMatrix2D matrix, DoubleMatrix1D u, DoubleMatrix1D v) {

		for (int i = 0; i < matrix.columns(); i++) {
			DoubleMatrix1D image = u.copy();
			blas.dscal(v.getQuick(i), image);
			matrix.viewColumn(i).assign(subtract(matrix.viewColumn(i), image));
		}

		return matrix;
	}

	/**
	 * Returns a unit-length copy and leaves the input untouched.
	 */
	private DoubleMatrix1D norm(DoubleMatrix1D vector) {
		DoubleMatrix1D normed_vec = vector.copy();
		blas.dscal(1/(algebra.norm2(normed_vec)+epsilon), normed_vec);
		return normed_vec;
	}

	/**
	 * Copies v and clamps negative entries to 0, so (-1, 2) becomes (0, 2).
	 */
	private DoubleMatrix1D project_negative_to_zero(DoubleMatrix1D v) {
		DoubleMatrix1D vector = v.copy();
		for (int i = 0; i < vector.size(); i++) {
			if (vector.getQuick(i) < 0)
				vector.setQuick(i, 0);
		}

		return vector;
	}

	private DoubleMatrix1D sparse_project(DoubleMatrix1D v, double threshold) {
		DoubleMatrix1D vector = v.copy();
		for (int i = 0; i < vector.size(); i++) {
			if (Math.abs(vector.getQuick(i)) < threshold)
				vector.setQuick(i, 0);
		}

		return vector;
	}

	private DoubleMatrix2D center(DoubleMatrix2D matrix) {

		for (int i = 0; i < matrix.columns(); i++) {

			double mean = 0;
			for (int j = 0; j < matrix.rows(); j++) {
				mean += matrix.getQuick(j, i);
			}
			mean /= matrix.rows();

			for (int j = 0; j < matrix.rows(); j++) {
				matrix.setQuick(j, i, matrix.getQuick(j, i) - mean);
			}
		}

		return matrix;
	}

	public DoubleMatrix2D get_C_positions() {

		DoubleMatrix2D image = new DenseDoubleMatrix2D(matrix.columns(), 1);
		
		List<Shape> glomeruli = new ArrayList<Shape>();		
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				Shape circle = new Ellipse2D.Double(
						28 + i * 17, 28 + j * 17, 17, 17);
				glomeruli.add(circle);
			}
		}
		
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				for (int l = 0; l < glomeruli.size(); l++) {
					if(glomeruli.get(l).contains(i, j))
						image.setQuick(i * width + j, 0, 1);
				}
			}
		}

		

		for (int i = 0; i < vertices.size(); i++) {
			image.setQuick(vertices.get(i), 0, 2);
		}
		
		
		return image;
	}
	
	/**
	 * Scales a copy of B by A·B divided by B's length. For a unit-length B such as u1, this is the
	 * projection of A onto B. Example: B=(1,0) and A=(3,4) give (3,0).
	 */
	private DoubleMatrix1D project_vector(DoubleMatrix1D A, DoubleMatrix1D B){
		DoubleMatrix1D vector = B.copy();
		double ab = A.zDotProduct(vector);
		ab /= (algebra.norm2(vector)+epsilon);
		
		blas.dscal(ab, vector);
		return vector;
	}
	
	/**
	 * Returns a (width*height)×1 matrix in row-major pixel order. Each entry is the 1-based index
	 * of the row of V holding that pixel's largest positive value, or 0 where no row is positive.
	 */
	public DoubleMatrix2D get_map(boolean refine) {
		DoubleMatrix2D m = new DenseDoubleMatrix2D(width * height, 1);
		for (int i = 0; i < k; i++) {
			int index = vertices.get(i);
			
			// v[p] is the dot product of pixel p's loading column with the vertex pixel's column,
			// a similarity taken across all k components.
			DoubleMatrix1D v = algebra.mult(V.viewDice(), V.viewColumn(index));
			
			
			double min = Double.MAX_VALUE;
			int min_pos = -1;
			// min becomes the smallest gap between this vertex's own similarity and any other
			// vertex's. With k = 1 there is no other vertex, so min stays Double.MAX_VALUE.
			for (int j = 0; j < k; j++) {
				if (i!=j) {
					double dist = v.getQuick(vertices.get(j)) - v.getQuick(vertices.get(i));
					dist = Math.sqrt(dist * dist);
					if (dist < min) {
						min = dist;
						min_pos = j;
					}
				}
			}
			if(refine) {
				for (int j = 0; j < V.columns(); j++) {
					double dist = v.getQuick(j) - v.getQuick(vertices.get(i));
					dist = Math.sqrt(dist * dist);
					// Entries of row i whose gap from the vertex exceeds half of min are set to 0
					// in V itself. Later iterations therefore compute v from the already refined
					// V. Example: own value 10 and nearest other vertex 6 give a limit of 2, so a
					// pixel at 8.5 is kept and one at 7.5 is zeroed.
					if (dist > min*0.5) {
						V.viewRow(i).setQuick(j, 0);
					}
				}
			}
		}
		
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {

				double max = 0;
				// Starting max at 0 means only strictly positive values win, and ties keep the
				// lower row. Example: (0.2, 0.5, 0) picks row 1, label 2, while all zeros give
				// label 0.
				double max_pos = -1;

				for (int K = 0; K < k; K++) {
					double value = V.viewRow(K).getQuick(i * width + j);
					if (value > max) {
						max = value;
						max_pos = K;
					}

				}
				m.setQuick(i * width + j, 0, max_pos + 1);
			}
		}


		for (int i = 0; i < vertices.size(); i++) {
			int index = vertices.get(i);
			int y_pos = index / width;
			int x_pos = index - y_pos * width;
		}



		return m;
	}

	private int[][] apply_medianfilter(int[][] map) {
		int[][] new_map = new int[height][width];

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int[] neighbours = new int[9];
				for (int n = 0; n < 9; n++)
					neighbours[n] = map[i][j];

				if (i - 1 > 0 && j - 1 > 0)
					neighbours[0] = map[i - 1][j - 1];
				if (i - 1 > 0)
					neighbours[1] = map[i - 1][j];
				if (i - 1 > 0 && j + 1 < width)
					neighbours[2] = map[i - 1][j + 1];
				if (j - 1 > 0)
					neighbours[3] = map[i][j - 1];
				neighbours[4] = map[i][j];
				if (j + 1 < width)
					neighbours[5] = map[i][j + 1];
				if (i + 1 < height && j - 1 > 0)
					neighbours[6] = map[i + 1][j - 1];
				if (i + 1 < height)
					neighbours[7] = map[i + 1][j];
				if (i + 1 < height && j + 1 < width)
					neighbours[8] = map[i + 1][j + 1];

				Arrays.sort(neighbours);
				new_map[i][j] = neighbours[4];
			}
		}

		return new_map;
	}

	private double compute_PearsonCorrelation(DoubleMatrix1D vec1, DoubleMatrix1D vec2) {
		double result = 0;
		double sum_sq_x = 0;
		double sum_sq_y = 0;
		double sum_coproduct = 0;
		double mean_x = vec1.getQuick(0);
		double mean_y = vec2.getQuick(0);
		for (int i = 2; i < vec1.size() + 1; i += 1) {
			double sweep = Double.valueOf(i - 1) / i;
			double delta_x = vec1.getQuick(i - 1) - mean_x;
			double delta_y = vec2.getQuick(i - 1) - mean_y;
			sum_sq_x += delta_x * delta_x * sweep;
			sum_sq_y += delta_y * delta_y * sweep;
			sum_coproduct += delta_x * delta_y * sweep;
			mean_x += delta_x / i;
			mean_y += delta_y / i;
		}
		double pop_sd_x = Math.sqrt(sum_sq_x / vec1.size());
		double pop_sd_y = Math.sqrt(sum_sq_y / vec2.size());
		double cov_x_y = sum_coproduct / vec1.size();
		result = cov_x_y / (pop_sd_x * pop_sd_y);

		return result;
	}


	private DoubleMatrix1D add(DoubleMatrix1D A, DoubleMatrix1D B) {
		DoubleMatrix1D result = new DenseDoubleMatrix1D((int) A.size());
		for (int i = 0; i < A.size(); i++)
			result.setQuick(i, A.getQuick(i) + B.getQuick(i));

		return result;
	}

	private DoubleMatrix2D add(DoubleMatrix2D A, DoubleMatrix2D B) {
		DoubleMatrix2D result = new DenseDoubleMatrix2D(A.rows(), A.columns());
		for (int i = 0; i < A.columns(); i++)
			result.viewColumn(i).assign(add(A.viewColumn(i), B.viewColumn(i)));

		return result;
	}

	private DoubleMatrix1D subtract(DoubleMatrix1D A, DoubleMatrix1D B) {
		DoubleMatrix1D result = new DenseDoubleMatrix1D((int) A.size());
		for (int i = 0; i < A.size(); i++)
			result.setQuick(i, A.getQuick(i) - B.getQuick(i));

		return result;
	}

	private DoubleMatrix2D subtract(DoubleMatrix2D A, DoubleMatrix2D B) {
		DoubleMatrix2D result = new DenseDoubleMatrix2D(A.rows(), A.columns());
		for (int i = 0; i < A.columns(); i++)
			result.viewColumn(i).assign(subtract(A.viewColumn(i), B.viewColumn(i)));

		return result;
	}

	public List<Integer> getVertices() {
		return vertices;
	}

}
