/* Stand-in for the KNIME Analytics Platform: a table, its spec and rows. */
package org.knime.core.data;

public interface DataTable {

    DataTableSpec getDataTableSpec();

    RowIterator iterator();
}
