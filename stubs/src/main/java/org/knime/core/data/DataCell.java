/* Stand-in for the KNIME Analytics Platform: a table cell; toString() gives its text. */
package org.knime.core.data;

public abstract class DataCell {

    @Override
    public abstract String toString();
}
