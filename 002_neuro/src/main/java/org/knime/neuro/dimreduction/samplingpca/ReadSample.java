/*
 * Chooses a subset of pixels from an image stack and reads only those pixels' time series. The
 * constructor streams the data block by block through BlockwiseReader, scores each interior pixel
 * by how strongly its time series agrees with its eight neighbours, sums the scores over blocks
 * and turns them into weights that add up to 1. get_sample draws pixels without replacement by
 * those weights and returns a sampled-pixel-by-frame matrix; get_probabilities exposes the
 * weights, optionally marking the last sample.
 */
package org.knime.neuro.dimreduction.samplingpca;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.algo.DoubleBlas;
import cern.colt.matrix.tdouble.algo.SmpDoubleBlas;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

import net.imglib2.Cursor;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

public class ReadSample<T extends RealType<T>> {

	private DoubleMatrix2D matrix;
	private DoubleMatrix1D probabilities;

	private int[] sampled_pixels;

	private int width;
	private int height;
	private int frames;

	/**
	 * r is the image height and c its width, matching the pixel index y * c + x used below.
	 */
	private int r;
	private int c;

	double N;

	private int m_colIndex = 0;
	private int selectedDim = 2;

	private BufferedDataTable table;

	private DenseDoubleAlgebra algebra = new DenseDoubleAlgebra();
	private DoubleBlas blas = new SmpDoubleBlas();

	ReadSample(BufferedDataTable data) {

		table = data;
		BlockwiseReader reader = new BlockwiseReader<T>(table);

		width = reader.getWidth();
		height = reader.getHeight();

		// Matrix dimension
		c = width;
		r = height;

		frames = 0;

		N = 0;
		for (int i = 0; i < reader.get_nr_of_blocks(); i++) {
			matrix = reader.readBlock(i);

			if (i == 0) {
				probabilities = correlation_probabilities(matrix);
			} else {
				probabilities = add(probabilities,
						correlation_probabilities(matrix));
			}
			// Total frames over all blocks; it sizes the matrix get_sample builds.
			frames += matrix.columns();
		}

		// Squaring each summed score and dividing by the squared Frobenius norm makes the weights
		// sum to 1: scores [3, 4] give norm 5 and weights [0.36, 0.64].
		double norm = algebra.normF(probabilities);
		for (int i = 0; i < probabilities.size(); i++) {
			probabilities.setQuick(i,
					probabilities.getQuick(i) * probabilities.getQuick(i));
		}

		blas.dscal(1.0 / (norm * norm), probabilities);

		// check sum of probabilities
		double sum = 0;
		for (int i = 0; i < probabilities.size(); i++)
			sum += probabilities.get(i);
		System.out.println("sum: " + sum);
		matrix = null;
	}

	private DoubleMatrix1D uniform_probabilities(int size) {

		DoubleMatrix1D probabilities = new DenseDoubleMatrix1D(size);
		double prob = 1.0 / (double) size;
		double sum = 0.0;

		for (int i = 0; i < probabilities.size(); i++) {
			probabilities.setQuick(i, prob);
			sum += prob;
		}

		// Rescaling by the actual total keeps the sum at 1 despite rounding in 1/size.
		blas.dscal(1.0 / sum, probabilities);
		return probabilities;
	}

	/**
	 * Inverse cumulative lookup. A draw beyond the rounded total of the weights goes to the last
	 * pixel with weight; -1 only when no weight is left.
	 */
	private int pick_with_probability(DoubleMatrix1D probabilities, Random rand) {

		int column_nr = -1;

		// create random number between 0 and 1
		double r = rand.nextDouble();
		double sum = 0;
		for (int i = 0; i < probabilities.size(); i++) {

			if (r >= sum && r < sum + probabilities.getQuick(i)) {
				column_nr = i;

				return column_nr;
			}
			if (probabilities.getQuick(i) > 0)
				column_nr = i;
			sum += probabilities.getQuick(i);
		}
		return column_nr;
	}

	private DoubleMatrix1D add(DoubleMatrix1D A, DoubleMatrix1D B) {

		// A is updated in place and returned; both add methods change their first argument.
		for (int i = 0; i < A.size(); i++) {
			A.setQuick(i, A.getQuick(i) + B.getQuick(i));
		}
		return A;
	}

	private DoubleMatrix2D add(DoubleMatrix2D A, DoubleMatrix2D B) {

		for (int i = 0; i < A.columns(); i++) {
			A.viewColumn(i).assign(add(A.viewColumn(i), B.viewColumn(i)));
		}

		return A;
	}

	public DoubleMatrix2D get_sample(double sampling_rate) {
		int number_of_pixels = (int) Math.round((double) width * height
				* sampling_rate);
		// Pixels of weight 0 (the border, among others) are never drawn, so at most the weighted
		// ones can be sampled.
		number_of_pixels = Math.min(number_of_pixels, probabilities.cardinality());

		System.out.println("downsampling to " + number_of_pixels + " pixels");

		// Seeded from the clock, so each call draws a different sample.
		Random rand = new java.util.Random(System.currentTimeMillis());
		DoubleMatrix1D probab = probabilities.copy();

		// pick pixels according to their weights
		sampled_pixels = new int[number_of_pixels];
		for (int i = 0; i < number_of_pixels; i++) {

			int index = pick_with_probability(probab, rand);

			double sum = 1.0 - probab.getQuick(index);

			// set probability of the selected pixel to zero
			probab.setQuick(index, 0);

			// Dividing by 1 - p makes the remaining weights sum to 1 again: [0.5, 0.3, 0.2] with
			// index 0 drawn becomes [0, 0.6, 0.4]. Zeroing keeps every drawn pixel distinct.
			blas.dscal(1.0 / sum, probab);

			sampled_pixels[i] = index;
		}
		// Sorting puts the indices in the order the cursor visits pixels within a frame, which the
		// single counter below relies on.
		Arrays.sort(sampled_pixels);

		// take the sampled pixels and read them from the data
		matrix = new DenseDoubleMatrix2D(number_of_pixels, frames);

		Iterator<DataRow> iter = table.iterator();
		DataRow row = null;
		int last_frames = 0;
		int frame_offset = 0;
		while (iter.hasNext()) {
			frame_offset += last_frames;
			row = iter.next();
			ImgPlus<T> img = ((ImgPlusValue<T>) row.getCell(m_colIndex))
					.getImgPlus();
			Cursor<T> imgCursor = img.localizingCursor();
			last_frames = (int) img.dimension(2);

			int[] pos = new int[img.numDimensions()];
			int counter = 0;
			while (imgCursor.hasNext()) {
				imgCursor.fwd();
				imgCursor.localize(pos);

				int p = pos[1] * width + pos[0];
				// counter walks the sorted indices once per frame and wraps to 0 after the last,
				// so with sampled pixels [5, 12] pixel 5 fills matrix row 0 and pixel 12 row 1 in
				// every frame.
				if (sampled_pixels[counter] == p) {
					matrix.setQuick(counter, frame_offset + pos[2], imgCursor
							.get().getRealFloat());

					counter++;
					if (counter == number_of_pixels) {
						counter = 0;
					}

				}
			}
		}

		return matrix;
	}

	private DoubleMatrix1D correlation_probabilities(DoubleMatrix2D matrix) {

		// Only pixels at least range away from the edge are scored; border entries keep the zero a
		// new dense vector starts with.
		int range = 1;
		DoubleMatrix1D probabilities = new DenseDoubleMatrix1D(matrix.rows());

		for (int i = range; i < r - range; i++) {
			for (int j = range; j < c - range; j++) {

				// A pixel whose first frame is NaN gets weight 0.
				if (Double.isNaN(matrix.getQuick(i * c + j, 0))) {
					probabilities.setQuick(i * c + j, 0);
					continue;
				}

				// compute correlation
				double corr = 0;
				int count = 0;
				for (int m = -range; m <= range; m++) {
					for (int n = -range; n <= range; n++) {
						if (n == 0 && m == 0)
							continue;

						double current_corr = compute_PearsonCorrelation(
								matrix.viewRow(i * c + j),
								matrix.viewRow((m + i) * c + (j + n)));

						if (current_corr < 0 || Double.isNaN(current_corr)) {
							current_corr = 0;
						}
						count++;
						corr += current_corr;
						// Each neighbour adds its value plus its square after negatives and NaN
						// are clamped to 0; eight neighbours of value 1 give sqrt(16) = 4.
						corr += current_corr * current_corr;
					}
				}
				corr = Math.sqrt(corr);
				probabilities.setQuick(i * c + j, corr);
			}
		}

		return probabilities;
	}

	private double compute_PearsonCorrelation(DoubleMatrix1D vec1,
			DoubleMatrix1D vec2) {
		// Returns the plain dot product of the two time series.
		return algebra.mult(vec1, vec2);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public DoubleMatrix2D get_probabilities(boolean vis) {

		if (vis) {
			for (int i = 0; i < sampled_pixels.length; i++) {
				// Writes NaN into the stored weights, so the marks persist; get_sample must have
				// run first, since it sets sampled_pixels.
				probabilities.setQuick(sampled_pixels[i], Double.NaN);
			}
		}

		DoubleMatrix2D p = new DenseDoubleMatrix2D((int) probabilities.size(),
				1);
		p.viewColumn(0).assign(probabilities);
		return p;
	}
}
