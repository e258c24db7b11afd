/* Stand-in for the KNIME Analytics Platform: a table held in memory. */
package org.knime.core.node;

import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.node.port.PortType;

public final class BufferedDataTable implements DataTable {

    public static final PortType TYPE = new PortType(BufferedDataTable.class, false);

    private final DataTableSpec m_spec;

    private final List<DataRow> m_rows;

    BufferedDataTable(final DataTableSpec spec, final List<DataRow> rows) {
        m_spec = spec;
        m_rows = rows;
    }

    @Override
    public DataTableSpec getDataTableSpec() {
        return m_spec;
    }

    public DataTableSpec getSpec() {
        return m_spec;
    }

    public int getRowCount() {
        return m_rows.size();
    }

    @Override
    public RowIterator iterator() {
        final Iterator<DataRow> it = m_rows.iterator();
        return new RowIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public DataRow next() {
                return it.next();
            }
        };
    }
}
