/* Stand-in for the KNIME Analytics Platform: the context a node executes in; creates its tables. */
package org.knime.core.node;

import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;

public class ExecutionContext extends ExecutionMonitor {

    public BufferedDataContainer createDataContainer(final DataTableSpec spec) {
        return new BufferedDataContainer(spec);
    }

    public BufferedDataTable createBufferedDataTable(final DataTable table, final ExecutionMonitor exec)
            throws CanceledExecutionException {
        final BufferedDataContainer rows = createDataContainer(table.getDataTableSpec());
        for (final RowIterator it = table.iterator(); it.hasNext();) {
            exec.checkCanceled();
            rows.addRowToTable(it.next());
        }
        rows.close();
        return rows.getTable();
    }
}
