/* Stand-in for the KNIME Analytics Platform: a table held in memory. */
package org.knime.core.node;

import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.node.port.PortType;

public final class BufferedDataTable implements DataTable {

    public static final PortType TYPE = new PortType(BufferedDataTable.class, false);

    private final DataTable m_table;

    BufferedDataTable(final DataTable table) {
        m_table = table;
    }

    @Override
    public DataTableSpec getDataTableSpec() {
        return m_table.getDataTableSpec();
    }

    public DataTableSpec getSpec() {
        return m_table.getDataTableSpec();
    }

    /**
     * Walks every row on each call; KNIME returns a stored count.
     */
    public int getRowCount() {
        int count = 0;
        for (final RowIterator it = m_table.iterator(); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }

    @Override
    public RowIterator iterator() {
        return m_table.iterator();
    }
}
