/* Stand-in for the KNIME Analytics Platform: the node logger, writing to stderr. */
package org.knime.core.node;

/**
 * Prints to stderr; KNIME's logger goes through its log setup.
 */
public final class NodeLogger {

    private final String m_name;

    private NodeLogger(final String name) {
        m_name = name;
    }

    public static NodeLogger getLogger(final Class<?> c) {
        return new NodeLogger(c.getSimpleName());
    }

    public void info(final Object o) {
        System.err.println("INFO  " + m_name + ": " + o);
    }

    public void warn(final Object o) {
        System.err.println("WARN  " + m_name + ": " + o);
    }

    public void error(final Object o) {
        System.err.println("ERROR " + m_name + ": " + o);
    }
}
