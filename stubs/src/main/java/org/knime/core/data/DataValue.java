/* Stand-in for the KNIME Analytics Platform: marker of the value interfaces cells implement. */
package org.knime.core.data;

public interface DataValue {
}
