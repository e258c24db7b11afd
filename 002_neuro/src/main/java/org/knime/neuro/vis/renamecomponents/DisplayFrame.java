/*
 * Lets the user review and rename the components held as columns of V, and shows each pixel
 * labelled by its strongest component. The constructor builds the label map and the integer names
 * and keeps unedited copies of both. showDialog opens a modal editor and takes the edited map only
 * when OK is pressed. The three getters return edited results once OK was pressed and the
 * originals otherwise, so they should be called after showDialog returns.
 */
package org.knime.neuro.vis.renamecomponents;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;

public class DisplayFrame extends JDialog {

	private DoubleMatrix2D map;
	private DoubleMatrix2D old_map;
	private DoubleMatrix2D V;
	private boolean change_approved = false;

	private JDialog dialog;

	private RenameGUI gui;

	private int width;
	private int height;
	private int resize;

	private Color[] colortable;

	private List<Integer> names_list;
	private List<Integer> old_names_list;

	DisplayFrame(final DoubleMatrix2D matrix_V, final int w, final int h, final int r,
			final Color[] colors, final List<String> names) {

		width= w;
		height = h;
		resize = r;
		colortable = colors;
		V = matrix_V;

		map = make_map(V, width, height);
		// Copy kept so that get_map can still return the unedited labels when the dialog is closed
		// without OK.
		old_map = map.copy();

		names_list = new ArrayList<Integer>();
		old_names_list = new ArrayList<Integer>();

		for (int i=0; i<names.size(); i++) {

			// fall back to the 1-based index when the name is not a number
			int name = i + 1;
			// For example, "7" becomes 7, while a non-numeric name at index 2 keeps the value 3;
			// any exception leaves that value in place.
			try {name = Integer.valueOf(names.get(i));}
			catch (Exception e) {}

			names_list.add(name);
			old_names_list.add(name);
		}
	}

	public void showDialog() {

		dialog = new JDialog(this, true);
		dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		gui = new RenameGUI(map, width, height, resize, colortable, names_list);
		JButton ok_button = new JButton("OK");
		ok_button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				map = gui.get_map();
				change_approved = true;
				dialog.dispose();
			}
		});
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(gui, BorderLayout.CENTER);
		dialog.getContentPane().add(ok_button, BorderLayout.PAGE_END);
		dialog.setPreferredSize(new Dimension(width*resize, height*resize+70));
		dialog.pack();
		// A modal dialog's setVisible blocks until the dialog is disposed, so map and
		// change_approved are already set when showDialog returns.
		dialog.setVisible(true);
	}

	public DoubleMatrix2D get_map() {

		if (change_approved)
			return map;
		else
			return old_map;
	}

	public List<Integer> get_names_list() {

		if (change_approved) {
			List<Integer> names = gui.get_names_list();
			List<Integer> names_modified = new ArrayList<Integer>();

			for (int i=0; i<names.size(); i++) {
				// Only positive names are kept here, so both -1 and 0 are dropped from the
				// returned list.
				if (names.get(i)>0)
					names_modified.add(names.get(i));
			}

			return names_modified;
		} else
			return old_names_list;
	}

	public DoubleMatrix2D get_V() {

		if (change_approved) {
			List<Integer> names = gui.get_names_list();
			int not_discarded = 0;
			for (int i=0; i<names.size(); i++) {
				if (names.get(i) != -1)
					not_discarded++;
			}

			// keep only the columns whose name is not -1 (discarded)
			DoubleMatrix2D new_V = new DenseDoubleMatrix2D(V.rows(), not_discarded);
			int count = 0;
			for (int i=0; i<names.size(); i++) {
				if (names.get(i) != -1) {
					new_V.viewColumn(count).assign(V.viewColumn(i));
					count++;
				}
			}

			return new_V;
		}
		else
			return V;
	}

	/**
	 * Each pixel gets the 1-based index of the column holding its largest strictly positive value,
	 * or 0 when no value is above 0. Ties go to the earlier column because the comparison is
	 * strict. For example, values 0.2, 0.7 and 0.5 store 2.0, and values that are all at most 0
	 * store 0.0. Pixel row i, column j is matrix row i*width+j.
	 */
	private DoubleMatrix2D make_map(final DoubleMatrix2D V,
			final int width, final int height) {

		int k = V.columns();
		DoubleMatrix2D m = new DenseDoubleMatrix2D(width*height, 1);
		for (int i=0; i<height; i++) {
			for (int j=0; j<width; j++) {
				double max = 0;
				double max_pos = -1;
				for (int K=0; K<k; K++) {
					double value = V.viewColumn(K).getQuick(i*width+j);
					if (value > max) {
						max_pos = K;
						max = value;
					}
				}
				m.setQuick(i*width+j, 0, max_pos+1.0);
			}
		}

		return m;
	}
}
