/* Stand-in for the KNIME Analytics Platform: the spec of what travels on a port. */
package org.knime.core.node.port;

public interface PortObjectSpec {
}
