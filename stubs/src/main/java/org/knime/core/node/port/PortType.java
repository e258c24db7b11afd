/* Stand-in for the KNIME Analytics Platform: the type of a node's port. */
package org.knime.core.node.port;

public class PortType {

    private final Class<?> m_objectClass;

    private final boolean m_optional;

    public PortType(final Class<?> objectClass, final boolean optional) {
        m_objectClass = objectClass;
        m_optional = optional;
    }
}
