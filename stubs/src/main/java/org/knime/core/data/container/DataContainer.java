/* Stand-in for the KNIME Analytics Platform: collects rows into a table held in memory. */
package org.knime.core.data.container;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;

public class DataContainer {

    private final DataTableSpec m_spec;

    private final List<DataRow> m_rows = new ArrayList<>();

    public DataContainer(final DataTableSpec spec) {
        m_spec = spec;
    }

    /**
     * Unlike KNIME, no check of cell count or duplicate keys.
     */
    public void addRowToTable(final DataRow row) {
        m_rows.add(row);
    }

    public void close() {
    }

    /**
     * Usable before close(), unlike KNIME, which throws.
     */
    public DataTable getTable() {
        return new DataTable() {
            @Override
            public DataTableSpec getDataTableSpec() {
                return m_spec;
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
        };
    }
}
