/* Stand-in for the KNIME Analytics Platform: a model's content (only used as a field type). */
package org.knime.core.node;

public class ModelContent {
}
