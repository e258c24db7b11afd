/*
 * Draws a label map and lets the user edit its labels with the mouse. The map is a matrix whose
 * column 0 holds one label per pixel in row-major order (index y*width+x). Each pixel is painted
 * as a resize-by-resize block from the palette, and each positive label's number is drawn at its
 * centroid. A left click opens a small frame whose "rename" button swaps the clicked label with a
 * typed one in both the map and `names_list`. A right click sets every pixel of the clicked label
 * to 0 and marks its name entry as -1. Both edits change the shared map and list in place, then
 * recompute centroids before repainting.
 */
package org.knime.neuro.vis.renamecomponents;

import cern.colt.matrix.DoubleMatrix2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RenameGUI extends JPanel implements ActionListener {
	
	
	private int returnValue = 0;

	
	private int width;
	private int height;
	private DoubleMatrix2D map;
	private Color[] colortable;
	private int resize;

	/**
	 * Keyed by label value; values are grid coordinates, not screen pixels, and are multiplied by
	 * resize when drawn.
	 */
	private HashMap centroids_x;
	private HashMap centroids_y;
	private List<Integer> names_list;
	public RenameGUI(DoubleMatrix2D m, int w, int h,  int rsize, Color[] colors, List<Integer> names){
		setSize(w*rsize,h*rsize);
		setVisible(true);
		this.map = m;
		this.width = w;
		this.height = h;
		this.colortable = colors;
		this.resize = rsize;
		this.names_list = names;
		
		// Must run before the first paint, because `paint` iterates `centroids_x`, which is null
		// until this call.
		computeCentroids();
		
		
		addMouseListener(new MouseAdapter(){

			public void mouseClicked(MouseEvent e) {
								
				// Integer division already floors, so with resize 3 a click at x=8 maps to grid
				// column 2.
				int x = Math.round(e.getX()/resize);
				int y = Math.round(e.getY()/resize);
				
				// Clicks beyond the image area of a larger panel are ignored.
				if ((x >= 0) && (x < width) && (y >= 0) && (y < height)){

					// Label under the cursor, fixed at click time and used later by the rename
					// button.
					final int color = ((int) map.getQuick(y*width + x, 0));

					if(e.getButton() == MouseEvent.BUTTON1){
						
						final JFrame frame = new JFrame();
						
						JPanel panel = new JPanel();
						final JTextField textfield = new JTextField(10);
				
							
						JButton button = new JButton("rename");
						button.addActionListener(new ActionListener(){
							public void actionPerformed(ActionEvent event) {
									try{
										String newname = textfield.getText();
										// Non-numeric text throws `NumberFormatException` here and
										// lands in the catch below, leaving the map unchanged.
										int new_color = Integer.valueOf(newname);
										// The target must lie in 1..colortable.length-1, and
										// background pixels (label 0) cannot be renamed.
										if ((new_color <= 0) || (new_color >= colortable.length) || (color == 0))
											throw new Exception();
									
									// swap the two labels, using -2 as a temporary marker
									if (new_color != color){
										// Pixels already carrying the target label are parked at
										// -2 first, so the next loop does not merge them. For
										// example, with color=3 and new_color=5: 5 becomes -2, 3
										// becomes 5, and -2 becomes 3.
										for (int i = 0; i < height; i++)
											for (int j = 0; j < width; j++)
												if (map.getQuick(i*width + j, 0) == new_color)
													map.setQuick(i*width + j, 0, -2);
												
									}
									for (int i = 0; i < height; i++)
										for (int j = 0; j < width; j++)
											if (map.getQuick(i*width + j, 0) == color)
												map.setQuick(i*width + j, 0, new_color);
									
									for (int i = 0; i < height; i++)
										for (int j = 0; j < width; j++)
											if (map.getQuick(i*width + j, 0) == -2)
												map.setQuick(i*width + j, 0, color);
									
									// Mirrors the pixel swap in the name list; the `int` arguments
									// autobox, so `indexOf` compares label values.
									int new_col_pos = names_list.indexOf(new_color);
									int  col_pos = names_list.indexOf(color);
									names_list.set(col_pos, new_color);
									
									if (new_col_pos != -1)
										names_list.set(new_col_pos, color);

									} catch (Exception e) {System.err.println("only numbers allowed, 1 : " + colortable.length + " colors available");}
								
								// Runs whether or not the rename succeeded, then the popup is
								// closed.
								computeCentroids();
								repaint();
								

								frame.dispose();
								return;

								
							} 	

						});
						panel.add(textfield);
						panel.add(button);
						frame.getContentPane().add(panel);
						
						frame.pack();					
						frame.setLocationRelativeTo(null);
						
						
						frame.setVisible(true);
						
						
					}
					// Erasing uses 0, which paints with palette entry 0 and is skipped by
					// `computeCentroids`, so the label's number disappears.
					if (e.getButton() == MouseEvent.BUTTON3) {
						for (int i = 0; i < height; i++)
							for (int j = 0; j < width; j++)
								if (map.getQuick(i*width + j, 0) == color){
									map.setQuick(i*width + j, 0, 0);
								}
						computeCentroids();
						repaint();
						if (names_list.contains(color)){
							int col_pos = names_list.indexOf(color);
							// A value of -1 keeps the list length and the positions of the other
							// entries while marking this label as removed.
							names_list.set(col_pos, -1);
						}
						return;
					}

				}	
			}

		});	
		
	}
	
	
	
	public void paint (java.awt.Graphics g){ 

		super.paint(g);
		Font font = new Font("SansSerif", Font.BOLD, 12);
		g.setFont(font); 
		for (int i = 0; i < height; i++){
			for (int j = 0; j < width; j++){

				Rectangle rect = new Rectangle(j * resize, i * resize, resize, resize);		
				final int colorindex = ((int)( map.getQuick(i*width + j, 0)));					
				// Labels outside the palette range are painted gray instead of indexing past the
				// array.
				if (colorindex >= 0 && colorindex < colortable.length){		
					
					g.setColor(colortable[colorindex]);
				}
				else
					g.setColor(Color.gray);	

				g.fillRect(rect.x, rect.y, rect.width,rect.height);


			}
		}
		
		g.setColor(Color.BLACK);
		
		
		final Iterator iter = centroids_x.keySet().iterator();
		while (iter.hasNext()){
			Integer s = (Integer)iter.next();
			// Each label's number is drawn with its text baseline at the scaled centroid point.
			g.drawString(s.toString(), ((Integer)centroids_x.get(s)).intValue()*resize,
					((Integer)centroids_y.get(s)).intValue()*resize);

		}

	}

	
	/**
	 * Rebuilds both centroid maps from scratch by collecting, for each positive label, every
	 * pixel's column and row.
	 */
	private void computeCentroids() {
		HashMap<Integer, List<Integer>> xpos = new HashMap<Integer, List<Integer>>();
		HashMap<Integer, List<Integer>> ypos = new HashMap<Integer, List<Integer>>();
		centroids_x = new HashMap<Integer, Integer>();
		centroids_y = new HashMap<Integer, Integer>();
		
		for (int i = 0; i < height; i++){
			for (int j = 0; j < width; j++){
				
				int current_value = (int) map.getQuick(i*width + j, 0);
				if (current_value > 0) {	
					if (!xpos.containsKey(current_value)){
						List<Integer> x_list = new ArrayList<Integer>();
						List<Integer>  y_list = new ArrayList<Integer>();
						xpos.put(current_value, x_list);
						ypos.put(current_value, y_list);
					}
					
					xpos.get(current_value).add(j);
					ypos.get(current_value).add(i);
					
				}
			}
		}
		
		Iterator<Integer> x_iter = xpos.keySet().iterator();
		while (x_iter.hasNext()){
			int current_key = x_iter.next();
			List<Integer> current_xlist = xpos.get(current_key);
			int x_sum_up = 0;
			for (int i = 0; i < current_xlist.size(); i++)
				x_sum_up += current_xlist.get(i);
			List<Integer> current_ylist = ypos.get(current_key);
			int y_sum_up = 0;
			for (int i = 0; i < current_ylist.size(); i++)
				y_sum_up += current_ylist.get(i);
			// Mean position rounded to the nearest cell; for example, pixels (1,0), (2,0) and
			// (2,1) give x=5/3, rounded to 2, and y=1/3, rounded to 0.
			centroids_x.put(current_key, (int) Math.round((double) x_sum_up/(double) current_xlist.size()));
			centroids_y.put(current_key, (int) Math.round((double) y_sum_up/(double) current_ylist.size()));
		}
		
		
		
	}



	public void actionPerformed(ActionEvent e) {

		
	}
	
	/**
	 * Returns the same matrix the panel edits in place, so callers see every rename and erase.
	 */
	public DoubleMatrix2D get_map(){
		return map;
	}

	/**
	 * Also the live list mutated by rename and erase, not a copy.
	 */
	public List<Integer> get_names_list() {
		return names_list;
	}



}
