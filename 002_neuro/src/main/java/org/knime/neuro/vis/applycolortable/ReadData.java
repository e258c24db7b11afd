package org.knime.neuro.vis.applycolortable;

import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix2D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.imglib2.Cursor;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 * @param <T> is a {@link RealType}
 * 
 *
 */
public class ReadData<T extends RealType<T>> {
/**
 * Reads the table twice: the first pass sizes the matrix, and the second pass fills it.
 */
private FloatMatrix2D matrix;
private int width;
private int height;
private int frames;

private float min;
private float max;

private List<Integer> block_lengths;
private List<String> block_names;



private int m_colIndex = 0;
private int selectedDim = 2;

	/**
	 * 
	 * @param data is a {@link BufferedDataTable} in which each movie is contained as an {@link ImgPlus}
	 */
	ReadData(BufferedDataTable data){
		
		//create Iterator over input data
		Iterator<DataRow> iter = data.iterator();

		DataRow row = null;

		//get the metadata
		frames = 0;
		width = 0;
		height = 0;

		//run over all rows and count global number of frames and get ImgPlus width
		while(iter.hasNext()){
			row = iter.next();
			final ImgPlus<T> img = ((ImgPlusValue<T>)row.getCell(m_colIndex)).getImgPlus();
			// frames sums dimension 2 over all rows, while width and height come from the last
			// row, so every image must share the same width and height.
			frames += img.dimension(selectedDim);
			width = (int) img.dimension(0);
			height = (int) img.dimension(1);

		}

		//prepare the matrix
		matrix = new DenseFloatMatrix2D(width*height, frames);
		// These seeds are replaced by the first value read. For an empty table they stay as they
		// are, and the matrix is 0 by 0.
		min = Float.MAX_VALUE;
		max = -Float.MAX_VALUE;
		
		block_lengths = new ArrayList<> ();
		block_names = new ArrayList();

		//read in movie data and create matrix
		read(data);
	}
	
	/**
	 * 
	 * @param data is a {@link BufferedDataTable} in which each movie is contained as an {@link ImgPlus}
	 */
	private void read(BufferedDataTable data){

		//create Iterator over input data
		Iterator<DataRow> iter = data.iterator();

		DataRow row = null;

		int last_frames = 0;
		
		int frame_offset = 0;

		//run over all rows
		while(iter.hasNext()){
			// The offset is the sum of all earlier blocks' frame counts, so each movie fills its
			// own range of columns.
			frame_offset += last_frames;
			//get row and retrieve image
			row = iter.next();
			final ImgPlus<T> img = ((ImgPlusValue<T>)row.getCell(m_colIndex)).getImgPlus();

			//prepare cursor on Img
			Cursor<T> imgCursor = img.localizingCursor();
			last_frames = (int) img.dimension(selectedDim);
			block_lengths.add(last_frames);
			block_names.add(row.getKey().toString());
			//current position on cursor -> [x,y,frame]
			int[] pos = new int[img.numDimensions()];

			//run over image with cursor
			while(imgCursor.hasNext()){

				imgCursor.fwd();
				imgCursor.localize(pos);

				//get value on current [x,y,z] position
				float value = imgCursor.get().getRealFloat();

				//write value to matrix
				matrix.setQuick(pos[1]*width+pos[0], frame_offset+pos[2], value);
				if(value<min){
					min=value;
				}
				if(value>max){
					max=value;
				}
				
			}

		}

	}
	
	/**
	 * @return the list containing all block_lengths
	 */
	public List<Integer> getBlock_lengths(){
		return block_lengths;
	}
	
	/**
	 * @return the list containing all block_names
	 */
	public List<String> getBlock_names(){
		return block_names;
	}
	
	/**
	 * 
	 * @return the minimum value of the matrix
	 */
	public float getMin(){
		return min;
	}

	/**
	 * 
	 * @return the maximum value of the matrix
	 */
	public float getMax(){
		return max;
	}

	/**
	 * 
	 * @return {@link FloatMatrix2D} that contains the data of the {@link ImgPlus}, which has to be of dimension [width,height;frame]
	 */
	public FloatMatrix2D getMatrix() {
		return matrix;
	}

	/**
	 * 
	 * @return width of the movie image
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * 
	 * @return height of the movie image
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * 
	 * @return number of global frames of the whole movie
	 */
	public int getFrames() {
		return frames;
	}
	}
