package org.knime.neuro.movie.concatenatemovies;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.def.DefaultRow;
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
import org.knime.knip.base.data.img.ImgPlusCell;

/**
 * This is the model implementation of ConcatenateMovies. Concatenates movies by
 * stacking the two input tables on top of each other.
 */
public class ConcatenateMoviesNodeModel extends NodeModel {

	// the logger instance
	private static final NodeLogger logger = NodeLogger
			.getLogger(ConcatenateMoviesNodeModel.class);

	/**
	 * Set in configure and read by execute, so configure must have run before execute.
	 */
	private DataTableSpec m_outSpec;

	/**
	 * Constructor for the node model.
	 */
	protected ConcatenateMoviesNodeModel() {

		// ConcatenateMovies node has 2 inputs and 1 output
		super(2, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// Counts are held as double so the progress fraction below is not integer division; row 3
		// of 4 in total reports 0.75. With two empty inputs the loops never run, so the zero total
		// is never divided by.
		double columns_table1 = inData[0].getRowCount(); // the rows are
															// "columns" and
															// "frames" the
															// columns
		double columns_table2 = inData[1].getRowCount(); // the rows are
															// "columns" and
															// "frames" the
															// columns
		double number_of_columns = columns_table1 + columns_table2;

		// container for the output table
		BufferedDataContainer container = exec.createDataContainer(m_outSpec);

		Iterator<DataRow> firstIterator = inData[0].iterator();

		DataRow row = null;
		int rowIndex = 0;
		// Each contains call scans the whole list, so the time spent on duplicate lookups grows
		// quadratically with the total row count.
		List<String> row_names = new ArrayList<String>(); // used to look up
															// duplicate_rows

		while (firstIterator.hasNext()) {
			row = firstIterator.next();
			String key = row.getKey().toString();

			if (row_names.contains(key)) { // duplicate -> append "_dup"
				// The row's cells are reused under the renamed key.
				row = new DefaultRow(key + "_dup", row);
			}
			// The original key is recorded, not the renamed one.
			row_names.add(key);
			container.addRowToTable(row);

			rowIndex++;
			exec.setProgress(rowIndex / number_of_columns);
			// Throws CanceledExecutionException when the user cancels, so execution stops after
			// the current row.
			exec.checkCanceled();
		}

		Iterator<DataRow> secondIterator = inData[1].iterator();

		while (secondIterator.hasNext()) {
			row = secondIterator.next();
			String key = row.getKey().toString();

			if (row_names.contains(key)) { // duplicate -> append "_dup"
				row = new DefaultRow(key + "_dup", row);
			}

			// The suffixed form is stored even for rows that were not renamed, so plain keys in
			// this loop are matched against first-table keys and these suffixed names.
			row_names.add(key + "_dup");
			container.addRowToTable(row);

			rowIndex++;
			exec.setProgress(rowIndex / number_of_columns);
			exec.checkCanceled();
		}

		// close container to get table
		container.close();

		return new BufferedDataTable[] { container.getTable() };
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

		// a single image column named after the first column of the first input
		DataColumnSpecCreator creator1 = new DataColumnSpecCreator(inSpecs[0]
				.getColumnSpec(0).getName(), ImgPlusCell.TYPE);
		// The first input must have at least one column, since its first column's name becomes the
		// name of the single image column.
		m_outSpec = new DataTableSpec(new DataColumnSpec[] { creator1
				.createSpec() });
		return new DataTableSpec[] { m_outSpec };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {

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
