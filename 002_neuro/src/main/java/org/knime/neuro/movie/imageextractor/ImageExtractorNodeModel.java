/*
 * Node with one input and one output table that passes through only the rows a user picks in a
 * pop-up list. configure resolves the image column index and builds an output spec with the
 * input's column names and types. execute reuses that index and spec, opens ImageSelectionDialog
 * on the input, and after it closes walks the input once to keep the chosen rows in input order.
 * configure therefore has to run before execute, and the column name is the only persisted
 * setting.
 */
package org.knime.neuro.movie.imageextractor;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.knip.base.data.img.ImgPlusValue;
import org.knime.knip.base.node.NodeTools;

/**
 * Lets the user pick rows of the input table in a dialog and outputs the selected rows.
 */
public class ImageExtractorNodeModel extends NodeModel {

    // the logger instance
    private static final NodeLogger logger = NodeLogger
            .getLogger(ImageExtractorNodeModel.class);

    /** the settings key which is used to retrieve and
        store the settings (from the dialog or from a settings file). */

    public static final String CFG_COLUMN = "column";
    
    /**
     * Holds the chosen image column name; configure falls back to auto-selection when this name is
     * not a column of the input.
     */
    private SettingsModelString m_column = new SettingsModelString(CFG_COLUMN, "");
    
    
    /**
     * This spec and the index below are both set in configure and read in execute, so they are
     * stale until configure has run on the current input.
     */
    private DataTableSpec m_outSpec;
    
    private int m_colIndex;
    
    protected ImageExtractorNodeModel() {
        super(1, 1);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
    	
    	
    	
    	// The dialog is modal and shows itself in its constructor, so this call returns only after
    	// the user has pressed OK or Chancel or closed the window.
    	ImageSelectionDialog isd =new ImageSelectionDialog(inData[0],m_colIndex);
    	isd.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    	// 0 is APPROVE_OPTION; any other state outputs an empty table.
    	if (isd.getReturnState() == ImageSelectionDialog.APPROVE_OPTION)
    	{
    		int[] selectedRows=isd.getSelectedRows();
    		// Sorting lets one pass over the input match selections with a moving pointer: a
    		// selection {3, 0} becomes {0, 3}, so row 0 is kept and the pointer moves on, rows 1
    		// and 2 fail the match, and row 3 is kept.
    		Arrays.sort(selectedRows);
    		BufferedDataContainer container = exec.createDataContainer(m_outSpec);
			Iterator<DataRow> iter = inData[0].iterator();
			DataRow row = null;
			int rowIndex=0;
			int selectedRowIndex=0;
			
			while (iter.hasNext()) {
				row = iter.next();
				// The bounds check ends matching once every selection is used; kept rows follow
				// input order, whatever order they were clicked in.
				if ((selectedRowIndex<selectedRows.length) &&(selectedRows[selectedRowIndex]==rowIndex))
				{
					container.addRowToTable(row);
					selectedRowIndex++;
				}
				rowIndex++;
				exec.setProgress(((double) rowIndex) / (double) inData[0].getRowCount());
				// Progress is the fraction of input rows visited, and cancellation is checked
				// after each row.
				exec.checkCanceled();
				
        	}
        	container.close();
            return new BufferedDataTable[]{container.getTable()};
    	}
    	else
    	{
    		logger.warn("No images selected");
    		// A cancelled dialog still yields a table with the full output spec but no rows, so
    		// downstream nodes get a valid empty input.
    		BufferedDataContainer container = exec.createDataContainer(m_outSpec);
    		container.close();
    		return new BufferedDataTable[]{container.getTable()};
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        m_colIndex = inSpecs[0].findColumnIndex(m_column.getStringValue());
        if (m_colIndex == -1) {
            // First try to auto select another Image column than the
            // currently selected
            if ((m_colIndex =
            		NodeTools.silentOptionalAutoColumnSelection(
                    inSpecs[0], m_column,ImgPlusValue.class, new Integer[0])) >= 0) {
                // Reaching here, m_colIndex holds the non-negative index from auto-selection, and
                // the warning reports the name read back from m_column.
                setWarningMessage("Auto-configure Image Column: "
                        + m_column.getStringValue());
            } else {
                throw new InvalidSettingsException("No column selected!");
            }
        }
        
        
        
        // Each output column copies an input column's name and type, giving the output the same
        // layout as the input.
        DataColumnSpec[] allColSpecs =
                new DataColumnSpec[inSpecs[0].getNumColumns()];
            for (int i = 0; i < allColSpecs.length; i++){
                allColSpecs[i] =
                        new DataColumnSpecCreator(
                                inSpecs[0].getColumnSpec(i).getName(),
                                inSpecs[0].getColumnSpec(i).getType()).
                                createSpec();
            }         
            m_outSpec = new DataTableSpec(allColSpecs);
    	return new DataTableSpec[] { m_outSpec};
    	
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	// Only the column name is stored; the index and output spec are rebuilt by configure.
    	m_column.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	m_column.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	m_column.validateSettings(settings);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    }

}
