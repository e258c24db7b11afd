/*
 * Modal Swing window that lists one line per input row, showing its row key and image sizes, and
 * records which lines the user picks. The constructor builds the table, fills it from the data and
 * then shows itself, blocking until the window is hidden. After that the caller reads
 * getReturnState and getSelectedRows. valueChanged updates the selection as the user clicks, and
 * Chancel or closing the window clears it.
 */
package org.knime.neuro.movie.imageextractor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 * JDialog to choose images / rows.
 *
 */
public final class ImageSelectionDialog extends JDialog implements ListSelectionListener, ActionListener
{
	private static final long serialVersionUID = 3853962026848210834L;
	public static final int APPROVE_OPTION = 0;
	public static final int CHANCEL_OPTION = 1;
	private JTable table;
	/**
	 * Line indices of the current selection; stays empty unless the user selects while the table
	 * has focus.
	 */
	private int[] selected_rows = new int[0];
	private JButton jpOK=new JButton("OK");
	private JButton jpChancel=new JButton("Chancel");
	/**
	 * Starts as CHANCEL_OPTION, so any exit other than pressing OK reports cancel.
	 */
	private int returnValue=CHANCEL_OPTION;

	/**
	 * Creates a new dialog.
	 * 
	 * @param data The data table
	 * @param imageColumn Index of the image column
	 * @throws InvalidSettingsException Throws an exception if settings are invalid.
	 */
	public ImageSelectionDialog(BufferedDataTable data, int imageColumn) throws InvalidSettingsException {

		setModal(true);

		setTitle("Choose Images / Rows ...");
		setPreferredSize(new Dimension(620, 600));
		setLayout(new BorderLayout());
		// Closing the window counts as cancel, and the selection is dropped so the caller reads no
		// rows.
		addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					selected_rows = new int[0];
					returnValue=CHANCEL_OPTION;
				}
			});
		String[] column_names = { "RowID", "Dimensions (X,Y,Z,C,T)" };
		// No row sorter is set, so table line i stays input row i, which the node model relies on
		// when it maps selections back to rows.
		table = new JTable(new DefaultTableModel(column_names, 0));
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getColumn("RowID").setPreferredWidth(400);
		table.getColumn("Dimensions (X,Y,Z,C,T)").setPreferredWidth(200);
		table.getSelectionModel().addListSelectionListener(this);
		add(new JScrollPane(table), BorderLayout.CENTER);
		// The table is filled before the dialog is shown; a bad column index throws out of the
		// constructor here.
		loadEntries(data,imageColumn);
		jpOK.setActionCommand("OK");
		jpOK.addActionListener(this);
		jpChancel.setActionCommand("Chancel");
		jpChancel.addActionListener(this);
		JPanel jpb = new JPanel();
		jpb.setLayout(new GridLayout(1,2));
		jpb.add(jpOK);
		jpb.add(jpChancel);
		add(jpb, BorderLayout.SOUTH);
		pack();
		setVisible(true);
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		if (arg0.getActionCommand().equals("Chancel"))
		{
			selected_rows = new int[0];
			returnValue=CHANCEL_OPTION;
		}
		else if (arg0.getActionCommand().equals("OK"))
		{
			returnValue=APPROVE_OPTION;
		}		
		// Hiding the dialog ends the modal wait begun in the constructor; OK keeps whatever
		// selection valueChanged last stored.
		setVisible(false);
		this.dispose();				
	}
	
	public int getReturnState()
	{
		return returnValue;
	}
	/**
	 * Getter: Selected rows
	 * @return indices of the selected rows
	 */
	public int[] getSelectedRows() 
	{
		return selected_rows;
	}

	// adds all entries of data to this table
	private void loadEntries(BufferedDataTable data, int imageColumn) throws InvalidSettingsException
	{
		int m_colIndex=imageColumn;
		if (m_colIndex < 0) {
			throw new InvalidSettingsException("No column selected!");
		}
		// Only indices from 0 to the column count minus one are accepted; any other index throws.
		if (data.getDataTableSpec().getNumColumns() > m_colIndex)
		{
			
			  DefaultTableModel dtm=(DefaultTableModel)table.getModel();
			// Clears earlier lines so the data is listed only once.
			if (dtm.getRowCount() > 0) {
					dtm.setRowCount(0);
				}

				DataRow row = null;
				Iterator<DataRow> iter = data.iterator();

				while (iter.hasNext()) {
					row = iter.next();
					
					// Five slots stand for X,Y,Z,C,T; slots past the image's own dimension count
					// stay 0, so a 512 by 512 by 100 image shows as ( 512 512 100 0 0 ).
					long[] dim=new long[5];
					((ImgPlusValue)row.getCell(m_colIndex)).getImgPlus().dimensions(dim);
					StringBuilder strDim=new StringBuilder();
					strDim.append("( ");
					for (int i=0; i<dim.length; i++)
					{
						strDim.append(dim[i]);
						strDim.append(' ');
					}
					strDim.append( ')');

					dtm.addRow(new String[] { row.getKey().toString(),  strDim.toString()});

				}
		}
		else
		{
			throw new InvalidSettingsException("Selected column doesn't exist");
		}
	}

	/**
	 * Listens to change the selected rows from the table
	 * @param e
	 */
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Only selection events that arrive while the table holds focus replace selected_rows;
		// other events leave the last stored selection.
		if (table.isFocusOwner()) {
			selected_rows = table.getSelectedRows();
		}
	}
}
