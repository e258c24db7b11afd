package org.knime.neuro.vis.overlaymap;

import cern.colt.matrix.tfloat.FloatMatrix2D;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Iterator;

import net.imglib2.Cursor;
import net.imglib2.RandomAccess;
import net.imglib2.img.array.ArrayImgFactory;
import net.imglib2.meta.Axes;
import net.imglib2.meta.ImgPlus;
import net.imglib2.meta.axis.DefaultLinearAxis;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.integer.UnsignedByteType;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.DataContainer;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.knip.base.data.img.ImgPlusCell;
import org.knime.knip.base.data.img.ImgPlusCellFactory;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 * Masks every image in a table with a region map built from a matrix. The constructor does all the
 * work, and the result is read through getContainer.
 */
public class OverlayMap <T extends RealType<T>> {
	
	private int m_colIndex = 0;
	private int selectedDim = 2;
	private BufferedDataTable table;
	private BufferedDataContainer container;
	private int width;
	private int height;
	private int[][] map;
	private int[][] new_map;
	private ArrayDeque<int[]> todo = new ArrayDeque<int[]>();
	boolean draw_outlines;
	
	private final ImgPlusCellFactory imgCellFac; 
	
	OverlayMap(final ExecutionContext exec, FloatMatrix2D m, BufferedDataTable t, String outlines, final ImgPlusCellFactory imgCellFac) throws CanceledExecutionException {

		
		this.imgCellFac = imgCellFac;
		draw_outlines = false;
		// Only the exact string "true" turns outlines on. Any other value, including a different
		// case, leaves them off.
		if (outlines.equals("true"))
			draw_outlines = true;
		
		table = t;
		
		Iterator iter = table.iterator();
		// Only the first row sets width and height, so the table must not be empty. Every image is
		// later indexed into this map by its X/Y position.
		DataRow row = (DataRow) iter.next();
		ImgPlus<T> img = ((ImgPlusValue)row.getCell(m_colIndex)).getImgPlus();
		width = (int) img.dimension(0);
		height = (int) img.dimension(1);
		
		map = reduce_to_contours(m);
		apply_map(exec);
	}
	
	private int[][] reduce_to_contours(FloatMatrix2D map_matrix){
		
		// Only column 0 is read, in row-major order. Element i*width+j is map row i, column j, so
		// with width 100, row 2 column 5 is element 205.
		float[][] map_array = map_matrix.toArray();
		int[][] map = new int[height][width];
		
		
		for (int i=0; i<height; i++){
			for (int j=0; j<width; j++){
				map[i][j] = (int) map_array[i*width+j][0];
			}
		}
		
		//find all areas in the map that touch each other (using pixel coordinates) 
		//and add their pixel coordinates together (x and y axis separate); the map contained values from 0-255
		//find the centroid by dividing the xy coordinates by the pixel area of the area
		//determine the color of the first glomerulus that innervates the underlying area
		//extend the color of this glomerulus to any pixel that touches the glomerulus pixels of the same color
		//continue until no more pixels can be added
		
		new_map = new int[height][width];
		map = find_borders(map);
		return map;
	}
	
	private void apply_map(ExecutionContext exec) throws CanceledExecutionException {
		
		// Map values at or below the marker zero the pixel. That is 0 and the -1 borders without
		// outlines, and only the borders with outlines on.
		int marker = 0;
		if (draw_outlines)
			marker = -1;
		
		final DataColumnSpecCreator c =
                new DataColumnSpecCreator("movies", ImgPlusCell.TYPE);
        
		final DataTableSpec m_outSpec =
                new DataTableSpec(new DataColumnSpec[] {c.createSpec()});
		        
		container = exec.createDataContainer(m_outSpec);
		
		Iterator iter = table.iterator();
		DataRow row = null;
		
		//update progress
		int nr_of_rows = table.getRowCount();
		int counter = 0;
		
		while (iter.hasNext()) {
			
			row = (DataRow)iter.next();

			// update progress
			try {
				exec.checkCanceled();
				exec.setProgress((float)counter / (float)nr_of_rows);
			} catch (final CanceledExecutionException e1) {
			throw e1;
			}
			counter++;	
			
            ImgPlus<T> img = ((ImgPlusValue)row.getCell(m_colIndex)).getImgPlus();
            
            Cursor<T> imgCursor = img.localizingCursor();
            int[] pos = new int[img.numDimensions()];
           
            long[] dim  = new long[img.numDimensions()]; 
            img.dimensions(dim);
            
            //create imgplus with timeseries axis
            ImgPlus<UnsignedByteType> resultImg = new ImgPlus<UnsignedByteType>(new ArrayImgFactory<UnsignedByteType>().create(dim, new UnsignedByteType()));
            resultImg.setAxis(new DefaultLinearAxis(Axes.X), 0);
            resultImg.setAxis(new DefaultLinearAxis(Axes.Y), 1);
            resultImg.setAxis(new DefaultLinearAxis(Axes.Z), 2);
            resultImg.setAxis(new DefaultLinearAxis(Axes.CHANNEL), 3);
            resultImg.setAxis(img.axis(selectedDim), selectedDim);
            
            RandomAccess<UnsignedByteType> resultImgCursor = resultImg.randomAccess();
           
            //go through the video
            while (imgCursor.hasNext()){
            	imgCursor.fwd();
            	imgCursor.localize(pos);
            	resultImgCursor.setPosition(imgCursor);
            	byte value = (byte) imgCursor.get().getRealFloat();
            	// The map is indexed [y][x].
            	int map_value = map[pos[1]][pos[0]];
            	if (map_value <= marker)
            		value = 0;
            	resultImgCursor.get().set(value);	
            }
            
            try {
				// The checked IOException is rethrown unchecked so it leaves the loop.
				container.addRowToTable(new DefaultRow(row.getKey(),imgCellFac.createCell(resultImg)));
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
        }
		container.close();
	}
	
	private int[][] find_borders(int[][] glomerulus_map){
		// These tables have 256 slots, so map values must lie in 0-255. Any other value throws
		// ArrayIndexOutOfBoundsException here. The x sum collects row indices and the y sum
		// collects column indices.
		int[] glomeruli_x = new int[256];
		int[] glomeruli_y = new int[256];
		int[] pixels_per_glomerulus = new int[256];
		int[][] centroids = new int[256][2];
		int[] labels = new int[256];
		
		for (int i=0; i<height; i++){
			for (int j=0; j<width; j++){
				int glomerulus_id = glomerulus_map[i][j];
				glomeruli_x[glomerulus_id]+=i;
				glomeruli_y[glomerulus_id]+=j;
				pixels_per_glomerulus[glomerulus_id]++;
			}
		}
		
		
		//calculate centroids but only for those that are available, centroids are stored at [x,y] (e.g., [row, col])
		int NumberOfGlomeruli = 256;
		int current_glomerulus = 0;
		// Region ids that are present are packed into consecutive centroid slots in ascending id
		// order.
		for (int i=0; i<NumberOfGlomeruli; i++){
			if (pixels_per_glomerulus[i] != 0){
				centroids[current_glomerulus][0] = (int) Math.round(glomeruli_x[i]/ ((double) pixels_per_glomerulus[i]));
				centroids[current_glomerulus][1] = (int) Math.round(glomeruli_y[i]/ ((double) pixels_per_glomerulus[i]));
				labels[current_glomerulus] = i;
				
				System.out.println( "glomerulus " + current_glomerulus + ": " + centroids[current_glomerulus][0] + ", " + centroids[current_glomerulus][1]);
				current_glomerulus++;
			}
		}
		NumberOfGlomeruli = current_glomerulus;
		
		//starting with the centroid of each glomerulus, extend the color of the glomerulus iteratively
		System.out.println("extending");
		// The field is the same array as the argument, so extend edits the caller's map in place.
		map = glomerulus_map;
	
		
		for (int i=0; i<NumberOfGlomeruli; i++){
			// A seed is used only if its centroid pixel has a value above 0. A value of 0 is
			// treated as background.
			if (pixels_per_glomerulus[labels[i]] > 1 && map[centroids[i][0]][centroids[i][1]] > 0) {
				todo.push(centroids[i]);
				while (!todo.isEmpty()) {
					int[] next = todo.pop();
					extend(map[centroids[i][0]][centroids[i][1]], next[0], next[1]);
				}
			}
		}
		
		glomerulus_map = map;
		
		
		return glomerulus_map;
	}
	
	
	/**
	 * One step of the 8-neighbour fill from (x = row, y = column): each unvisited neighbour with the
	 * same value is pushed on todo for a later step. new_map marks visited pixels so each one is
	 * expanded once. A neighbour with a different value becomes -1, which marks a border.
	 */
	private void extend (int current_color, int x, int y){
		
		//[x,y] top left
		if (x-1>=0 && y-1>=0){
			if (map[x-1][y-1] == current_color && new_map[x-1][y-1] == 0){
				new_map[x-1][y-1] = 1;
				todo.push(new int[]{x-1,y-1});
			} else if (map[x-1][y-1] != current_color){
				map[x-1][y-1] = -1;
			}
		}
		
		//[x,y] top
		if (x-1>=0){
			if (map[x-1][y] == current_color && new_map[x-1][y] == 0){
				new_map[x-1][y] = 1;
				todo.push(new int[]{x-1,y});
			} else if (map[x-1][y] != current_color){
				map[x-1][y] = -1;
			}
		}
	
		//[x,y] top right
		if (x-1>=0 && y+1<width){
			if (map[x-1][y+1] == current_color && new_map[x-1][y+1] == 0){
				new_map[x-1][y+1] = 1;
				todo.push(new int[]{x-1,y+1});
			}  else if (map[x-1][y+1] != current_color){
				map[x-1][y+1] = -1;
			}
		}
		
		//[x,y] left
		if (y-1>=0){		
		if (map[x][y-1] == current_color && new_map[x][y-1] == 0){
				new_map[x][y-1] = 1;
				todo.push(new int[]{x,y-1});
			}  else if (map[x][y-1] != current_color){
				map[x][y-1] = -1;
			}
		}
		
		//[x,y] right
		if (y+1<width){
			if (map[x][y+1] == current_color && new_map[x][y+1] == 0){
				new_map[x][y+1] = 1;
				todo.push(new int[]{x,y+1});
			} else if (map[x][y+1] != current_color){
				map[x][y+1] = -1;
			}
		}
		
		//[x,y] bottom left
		if (x+1<height && y-1>=0){
			if (map[x+1][y-1] == current_color && new_map[x+1][y-1] == 0){
				new_map[x+1][y-1] = 1;
				todo.push(new int[]{x+1,y-1});
			}  else if (map[x+1][y-1] != current_color){
				map[x+1][y-1] = -1;
			}
		}
		
		//[x,y] bottom
		if (x+1<height){
			if (map[x+1][y] == current_color && new_map[x+1][y] == 0){
				new_map[x+1][y] = 1;
				todo.push(new int[]{x+1,y});
			}  else if (map[x+1][y] != current_color){
				map[x+1][y] = -1;
			}
		}
		
		//[x,y] bottom right
		if (x+1<height && y+1<width){
			if (map[x+1][y+1] == current_color && new_map[x+1][y+1] == 0){
				new_map[x+1][y+1] = 1;
				todo.push(new int[]{x+1,y+1});
			}  else if (map[x+1][y+1] != current_color){
				map[x+1][y+1] = -1;			
			}
		}
	}
	
	/**
	 * This is filled and closed by the constructor, so it is ready as soon as construction
	 * returns.
	 */
	public DataContainer getContainer(){
		return container;
	}
	
	
}
