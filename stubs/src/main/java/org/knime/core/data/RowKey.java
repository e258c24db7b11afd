/* Stand-in for the KNIME Analytics Platform: the key (id) of a row. */
package org.knime.core.data;

public final class RowKey {

    private final String m_id;

    public RowKey(final String id) {
        m_id = id;
    }

    public String getString() {
        return m_id;
    }

    @Override
    public String toString() {
        return m_id;
    }
}
