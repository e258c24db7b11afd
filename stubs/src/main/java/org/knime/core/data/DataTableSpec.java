/* Stand-in for the KNIME Analytics Platform: the columns of a table. */
package org.knime.core.data;

import org.knime.core.node.port.PortObjectSpec;

public final class DataTableSpec implements PortObjectSpec {

    private final DataColumnSpec[] m_columns;

    /**
     * Duplicate column names are accepted here; KNIME throws on them.
     */
    public DataTableSpec(final DataColumnSpec... columns) {
        m_columns = columns.clone();
    }

    public DataColumnSpec getColumnSpec(final int index) {
        return m_columns[index];
    }

    public int getNumColumns() {
        return m_columns.length;
    }

    public int findColumnIndex(final String name) {
        for (int i = 0; i < m_columns.length; i++) {
            if (m_columns[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
