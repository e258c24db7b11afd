/* Stand-in for the KNIME Analytics Platform: the type of a column, named after its cell class. */
package org.knime.core.data;

public final class DataType {

    private final Class<? extends DataCell> m_cellClass;

    private DataType(final Class<? extends DataCell> cellClass) {
        m_cellClass = cellClass;
    }

    public static DataType getType(final Class<? extends DataCell> cellClass) {
        return new DataType(cellClass);
    }

    /** Whether the cells of this type hold values of the given kind. */
    public boolean isCompatible(final Class<? extends DataValue> valueClass) {
        return valueClass.isAssignableFrom(m_cellClass);
    }

    @Override
    public String toString() {
        return m_cellClass.getSimpleName();
    }
}
