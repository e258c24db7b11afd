package org.knime.neuro.dimreduction.samplingpca;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.algo.DoubleBlas;
import cern.colt.matrix.tdouble.algo.SmpDoubleBlas;
import cern.colt.matrix.tdouble.algo.decomposition.DenseDoubleSingularValueDecomposition;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.knime.core.node.ExecutionContext;

/*
 * PCA with large and sparse data sets - approximations with sampling and NMF coefficients
 */



public class SamplingPCA {
	/**
	 * c is the image width and r its height; pixel (i, j) is row i*c+j, so the matrix rows are
	 * expected to be the r*c pixels in row-major order.
	 */
	private int c,r;
	private int k;
	private double samplingrate;
	private DoubleMatrix2D matrix; 			//original data
	private DoubleMatrix2D V; 				//NMF coefficients and principal components
	private DoubleMatrix2D U;				//NMF basis vectors
	private DoubleMatrix2D R; 				//reduced/sampled matrix
	private DoubleMatrix1D probabilities;
	private DoubleMatrix1D correlations;
	private List<Integer> sampled_pixels;
	private int maxiter;
	private double precision;
	private DenseDoubleAlgebra algebra = new DenseDoubleAlgebra();
	private DoubleBlas blas = new SmpDoubleBlas();
	private double average;
	
	/**
	 * A sampling rate of exactly 1 uses every row; any other rate factorizes round(rows*rate)
	 * sampled rows instead, e.g. 10000 rows at 0.05 gives 500.
	 */
	SamplingPCA(DoubleMatrix2D m, int num_components, int cols, int rows, double sampling, ExecutionContext exec, double prec, int iter){
		matrix = m;
		k = num_components;
		c = cols;
		r = rows;
		samplingrate = sampling;
		precision = prec;
		maxiter = iter;
		
		if (samplingrate != 1){
			int pixels = (int)Math.round(matrix.rows()*samplingrate);
			System.out.println("sampling "+pixels+" out of "+matrix.rows());
			probabilities = correlation_probabilities(matrix);
			double sum = 0;
			for (int i=0;i<probabilities.size();i++){
				sum += probabilities.getQuick(i);
			}
			System.out.println("sum: "+sum);
			
			R = sample_pixels(matrix,pixels,probabilities);
			// The sampled rows have been copied into R, so the full matrix is released here.
			matrix = null;
		}else{
			System.out.println("no sampling - computing exact NIPALS-style PCA");
			R = matrix;
			}
		
		NNPCA nnpca = new NNPCA(R,k,exec,precision,maxiter);
		U = nnpca.get_U();
		V = nnpca.get_V();		
		// Only U and V from NNPCA are kept; the input rows are released.
		R = null;
	
	}
	
	/**
	 * Returns {sum of correlation probability over all sampled rows, same sum counting each row
	 * index once}. The probabilities are those the constructor sampled with, since it releases the
	 * matrix.
	 */
	public double[] evaluation(){

		DoubleMatrix1D p = probabilities;

		double cov_energy = 0;
		for (int i=0;i<sampled_pixels.size();i++){
			cov_energy += p.get(sampled_pixels.get(i));
		}
		
		System.out.println("covariation energy: "+cov_energy);
		
		// covariation energy per unique pixel (if sampling happens with replacement -> double pixels) 
		List<Integer> taken = new ArrayList();
		double cov_energy_unique = 0;
		for (int i=0;i<sampled_pixels.size();i++){
			if(!taken.contains(sampled_pixels.get(i))){
				cov_energy_unique += p.get(sampled_pixels.get(i));
				taken.add(sampled_pixels.get(i));
			}
		}
		System.out.println("covariation energy (unique): "+cov_energy_unique);
		
		double[] energies = new double[2];
		energies[0] = cov_energy;
		energies[1] = cov_energy_unique;
		return energies;
	}
	
	/**
	 * Only nonzero singular values are inverted, so zero ones stay zero instead of dividing by
	 * zero; values up to the rounding tolerance of svd.rank() count as zero. The transpose of
	 * S gives the right shape for non-square input.
	 */
	private DoubleMatrix2D svd_pseudoinverse(DenseDoubleMatrix2D M){
		DenseDoubleSingularValueDecomposition svd = new DenseDoubleSingularValueDecomposition(M,true,false);
		DoubleMatrix2D S = svd.getS();
		double tol = Math.max(M.rows(), M.columns()) * svd.norm2() * Math.pow(2.0, -52.0);
		for (int i=0;i<S.rows();i++){
			for (int j=0;j<S.columns();j++){
				if (i==j){
					if (S.getQuick(i,j) > tol){
						S.setQuick(i, j, 1/S.getQuick(i, j));
					}
				}	
			}	
		}
		return algebra.mult( algebra.mult(svd.getV(),S.viewDice()),svd.getU().viewDice());
	}
	
	public DoubleMatrix2D get_V(){
		return V;
	}
	
	public DoubleMatrix2D get_U(){
		return U;
	}
	
	/**
	 * With vis set, sampled rows are overwritten with NaN in the stored vector itself, so later
	 * calls also see NaN there.
	 */
	public DoubleMatrix2D get_probabilities(boolean vis){
		if (vis){
			for (int i=0;i<probabilities.size();i++){
				if (sampled_pixels.contains(i)){
					probabilities.setQuick(i, Double.NaN);
				}
			}
		}
		DoubleMatrix2D p = new DenseDoubleMatrix2D((int)probabilities.size(),1);
		p.viewColumn(0).assign(probabilities);
		return p;
	}
	
	public DoubleMatrix1D get_correlations(){
		return correlations;
	}
	
	/**
	 * Copies the non-NaN rows in order and resets probabilities to all zeros with an empty sample
	 * list.
	 */
	DoubleMatrix2D get_all_pixels(DoubleMatrix2D matrix){
		int number_of_pixels = 0;
		for (int i=0;i<matrix.rows();i++){
			if (!Double.isNaN(matrix.getQuick(i,0))){
				number_of_pixels++;
			}
		}	
		DoubleMatrix2D R = new DenseDoubleMatrix2D(number_of_pixels,matrix.columns());
		int count = 0;
		for (int i=0;i<matrix.rows();i++){
			if (!Double.isNaN(matrix.viewRow(i).zSum())){
				R.viewRow(count).assign(matrix.viewRow(i));
				count++;
			}
		}
		probabilities = new DenseDoubleMatrix1D(matrix.rows());
		sampled_pixels = new ArrayList();
		return R;
	}
	
	/**
	 * Draws without replacement: a picked row's probability is zeroed and the rest divided by 1-p,
	 * so they still sum to 1, e.g. {0.5,0.3,0.2} after picking the first becomes {0,0.6,0.4}.
	 */
	private DoubleMatrix2D sample_pixels(DoubleMatrix2D matrix, int number_of_pixels, DoubleMatrix1D probabilities){
		
		sampled_pixels = new ArrayList();
		// rows of probability 0 are never drawn, so at most the others can be sampled
		number_of_pixels = Math.min(number_of_pixels, probabilities.cardinality());
		DoubleMatrix2D R = new DenseDoubleMatrix2D(number_of_pixels,matrix.columns());
	
		// Seeded from the clock, so each run samples differently.
		Random rand = new Random(System.currentTimeMillis());
		
		DoubleMatrix1D probab = probabilities.copy();
		// pick pixels one by one according to their probabilities
		for (int i=0;i<number_of_pixels;i++){
			int index = pick_with_probability(probab,rand);	
			
			// set the picked pixel to zero and renormalize to hinder double pixels
			double sum = 1-probab.getQuick(index);
			probab.setQuick(index, 0);
			blas.dscal(1/sum	, probab);
			sampled_pixels.add(index);
			DoubleMatrix1D row = matrix.viewRow(index).copy();
			R.viewRow(i).assign(row);		
		}
		System.out.println("c (exactly):"+number_of_pixels);
		System.out.println("c (expected):"+sampled_pixels.size());
			return R;
	}
	
	/**
	 * Every non-NaN row gets the same weight, e.g. 4 rows with one NaN gives 1/3 each.
	 */
	private DoubleMatrix1D uniform_probabilities(DoubleMatrix2D matrix){
		DoubleMatrix1D probabilities = new DenseDoubleMatrix1D(matrix.rows());
		double prob = 1/(double)matrix.rows();
		double sum = 0;
		for (int i=0;i<probabilities.size();i++){
			if (Double.isNaN(matrix.viewRow(i).zSum())){
				probabilities.setQuick(i, 0);
			}else{
				probabilities.setQuick(i, prob);
				sum += prob;
			}
		}	
		// normalize
		blas.dscal(1/sum	, probabilities);
		return probabilities;
	}
	
	/**
	 * p_i = |row_i|^2 / sum of |row|^2; rows with norms 1 and 2 give 0.2 and 0.8. NaN rows get 0.
	 */
	private DoubleMatrix1D norm_probabilities(DoubleMatrix2D matrix){
		DoubleMatrix1D probabilities = new DenseDoubleMatrix1D(matrix.rows());
		double norm_A = 0;
		for (int i=0;i<probabilities.size();i++){
			double norm = algebra.norm2(matrix.viewRow(i));
			if (Double.isNaN(norm)){
				probabilities.setQuick(i, 0);
			}else{
				double value = norm*norm;
				probabilities.setQuick(i, value);
				norm_A += value;
			}				
		}	
		norm_A = Math.sqrt(norm_A);
		// - normalize (sum over P = 1) and return probabilities
		blas.dscal(1/(norm_A*norm_A)	, probabilities);
		return probabilities;
	}
	
	/**
	 * Weights are proportional to each row's excess kurtosis.
	 */
	private DoubleMatrix1D kurtosis_probabilities(DoubleMatrix2D matrix){
		DoubleMatrix1D probabilities = new DenseDoubleMatrix1D(matrix.rows());
		double sum = 0;
		for (int i=0;i<probabilities.size();i++){
		
				double kurt = compute_sample_kurtosis(matrix.viewRow(i));
				probabilities.setQuick(i, kurt);
				sum += kurt;
			}				
		// - normalize (sum over P = 1) and return probabilities
		blas.dscal(1/(sum)	, probabilities);
		return probabilities;
	}
	
	/**
	 * Border and NaN pixels get 0. Each interior pixel scores sum of (corr + corr^2) over its 8
	 * neighbours, negatives and NaN counted as 0, and p = score / total score; the square root and
	 * later squaring cancel. Eight neighbours at 0.5 score 8*(0.5+0.25)=6.
	 */
	private DoubleMatrix1D correlation_probabilities(DoubleMatrix2D matrix){
		// kernel size fixed at 1 and hard-coded
		int range = 1; 
		
		DoubleMatrix1D probabilities = new DenseDoubleMatrix1D(matrix.rows());	//normalized probabilities returned
		double N = 0;															//normalization parameter
		for (int i=range;i<r-range;i++){
			for (int j=range;j<c-range;j++){
				//compute correlation for every pixel (except border pixels)
				if (!Double.isNaN(matrix.getQuick(i*c+j,0))){
					double corr = 0;
					int count = 0;
					// use a window of 3x3 pixels here
					for (int m=-range;m<=range;m++){
						for (int n=-range;n<=range;n++){
							// compute correlation of current pixel with window pixels
							if (!(n == 0 && m == 0)){
								// The value used is the plain dot product of the two rows, as
								// compute_PearsonCorrelation returns it.
								double current_corr = compute_PearsonCorrelation(matrix.viewRow(i*c+j),matrix.viewRow((m+i)*c+(j+n)));
								if (current_corr < 0 || Double.isNaN(current_corr)){
									// negative or undefined correlations are set to zero
									current_corr = 0;
								}
								count++;
								corr += 1*current_corr;
								corr += current_corr*current_corr; // beware of outliers!
							}
						}
					}		
					N += corr;
					corr = Math.sqrt(corr);								// take  root
					probabilities.setQuick(i*c+j, corr);
				}else{
					probabilities.setQuick(i*c+j, 0);
				}
			}
		}
		// normalization Sum(p_i) = 1 via division by N
		double norm = Math.sqrt(N);

		// square all results again
		for (int i=0;i<probabilities.size();i++){
			probabilities.setQuick(i, probabilities.getQuick(i)*probabilities.getQuick(i));
		}
		blas.dscal(1/(norm*norm)	, probabilities);
		return probabilities;
	}
	
	/**
	 * Population moments: m4 / m2^2 - 3. A constant vector gives 0/0, i.e. NaN.
	 */
	private double compute_sample_kurtosis(DoubleMatrix1D vec){
		double mean = 0;
		int n = (int)vec.size();
	    for (int i = 0; i < n; i++) {
	    	mean = mean + vec.getQuick(i);
	    }
	    mean = mean/(double)vec.size();
	    
	    double sum_above = 0;
	    double sum_below = 0;
	    
	    for (int i = 0; i < n; i++) {
	    	double d = vec.getQuick(i)-mean;
	    	sum_above += d*d*d*d;
	    	sum_below += d*d;
	    }
	    
	    sum_above = (1/(double)n)*sum_above;
	    sum_below = (1/(double)n)*sum_below;
	    sum_below *= sum_below;
	    double kurtosis = (sum_above / sum_below) -3;
	    return kurtosis;
	}
	
	private double compute_PearsonCorrelation(DoubleMatrix1D vec1, DoubleMatrix1D vec2){
		
		// with DenseAlgebra
		return algebra.mult(vec1,vec2);
	}
	
	/**
	 * Sorts list descending in place; result[0] holds the original indices as doubles, result[1]
	 * the sorted values. Strict < keeps equal values in order, e.g. {1,3,2} gives indices {1,2,0}.
	 */
	private double[][] bubble_sort(double[] list) {
		double[] indices = new double[list.length];
		for (int i=0;i<list.length;i++){
			indices[i] = i;
		}
        boolean sorted = false;
        double temp;
        while(!sorted) {
            sorted = true;
            for (int i=0; i < list.length-1; i++) {
                if (list[i] < list[i+1]) {
                    temp = list[i];
                    list[i] = list[i+1];
                    list[i+1] = temp;
                    temp = indices[i];
                    indices[i] = indices[i+1];
                    indices[i+1] = temp;
                    sorted = false;
                }   
            }
        }
        double[][] result = new double[2][list.length];
        result[0] = indices;
        result[1] = list;
        return result;
	}
	
	/**
	 * Running update: the means start at the first element and step i folds in element i-1,
	 * weighted by (i-1)/i. A constant vector gives NaN.
	 */
	private double compute_PearsonCorrelation2(DoubleMatrix1D vec1, DoubleMatrix1D vec2){
		
		// computes Pearson's rho for two N-length vectors
		double result = 0;
		// use single-pass equation, which avoids loss of significance
		  
		double sum_sq_x = 0;
		double sum_sq_y = 0;
		double sum_coproduct = 0;
		double mean_x = vec1.getQuick(0); 
		double mean_y = vec2.getQuick(0);
		for (int i=2;i<vec1.size()+1;++i) {
		double sweep =Double.valueOf(i-1) / i;
		double delta_x = vec1.getQuick(i-1) - mean_x;
		double delta_y = vec2.getQuick(i-1) - mean_y;
		sum_sq_x += delta_x * delta_x * sweep;
		sum_sq_y += delta_y * delta_y * sweep;
		sum_coproduct += delta_x * delta_y * sweep;
		
		mean_x += delta_x / i;
		mean_y += delta_y / i;
		}
		double pop_sd_x = Math.sqrt( sum_sq_x / (vec1.size()));
		double pop_sd_y = Math.sqrt( sum_sq_y / (vec2.size()));
		double cov_x_y = sum_coproduct / (vec1.size());
		result = cov_x_y / (pop_sd_x*pop_sd_y);
		
		return result;
	}
	
	/**
	 * Centers vec in place and returns the same object.
	 */
	private DoubleMatrix1D center(DoubleMatrix1D vec){
		
		double mean = 0;
		for (int i=0;i<vec.size();i++){
			mean += vec.getQuick(i);
		}
		mean = mean/(double)vec.size();
		
		for (int i=0;i<vec.size();i++){
			vec.setQuick(i,vec.getQuick(i)-mean);
		}
		return vec;
	}
	
	/**
	 * Returns the first i whose interval [sum, sum+p_i) holds the draw; zero-probability entries
	 * are never chosen. A draw beyond the rounded total goes to the last entry with probability,
	 * and -1 comes back only when none is left.
	 */
	private int pick_with_probability(DoubleMatrix1D probabilities, Random rand){

		int column_nr = -1;
		double r = rand.nextDouble();
		double sum=0;	
		for (int i=0;i<probabilities.size();i++){
			if (r>=sum && r<sum+probabilities.getQuick(i)){
				column_nr = i;
				break;
			}
			if (probabilities.getQuick(i) > 0)
				column_nr = i;
			sum += probabilities.getQuick(i);
		} 	
		return column_nr;
	}
	
	private DoubleMatrix1D subtract(DoubleMatrix1D A, DoubleMatrix1D B){
		
		DoubleMatrix1D result = new DenseDoubleMatrix1D((int)A.size());
		for (int i=0;i<A.size();i++){
			result.setQuick(i,A.getQuick(i)-B.getQuick(i));
		}	
		return result;
	}
	
	/**
	 * B must have at least the rows and columns of A.
	 */
	private DoubleMatrix2D subtract(DoubleMatrix2D A, DoubleMatrix2D B){
		// subtracts column by column
		DoubleMatrix2D result = new DenseDoubleMatrix2D(A.rows(),A.columns());
		for (int i=0;i<A.columns();i++){
			result.viewColumn(i).assign(subtract(A.viewColumn(i),B.viewColumn(i)));
		}	
		return result;
	}
}
