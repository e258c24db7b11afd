/* Stand-in for the KNIME Analytics Platform: a row of a key and cells. */
package org.knime.core.data.def;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.data.RowKey;

public class DefaultRow implements DataRow {

    private final RowKey m_key;

    private final DataCell[] m_cells;

    public DefaultRow(final RowKey key, final DataCell... cells) {
        m_key = key;
        m_cells = cells.clone();
    }

    public DefaultRow(final String key, final DataCell... cells) {
        this(new RowKey(key), cells);
    }

    /** The cells of the given row under a new key. */
    public DefaultRow(final String key, final DataRow row) {
        m_key = new RowKey(key);
        m_cells = ((DefaultRow)row).m_cells;
    }

    @Override
    public DataCell getCell(final int index) {
        return m_cells[index];
    }

    @Override
    public RowKey getKey() {
        return m_key;
    }
}
