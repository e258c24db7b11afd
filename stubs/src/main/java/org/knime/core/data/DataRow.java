/* Stand-in for the KNIME Analytics Platform: a table row. */
package org.knime.core.data;

public interface DataRow {

    DataCell getCell(int index);

    RowKey getKey();
}
