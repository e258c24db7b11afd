/*
 * Smoke tests for the whole plugin. The first runs the example flow, expects its view window to
 * open and checks the row count of one output. The second walks the compiled classes for every
 * class ending in NodeFactory. It checks that each is named as a factory-class in plugin.xml and
 * that it can be built with its no-argument constructor and create a model.
 */
package org.knime.neuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Test;
import org.knime.core.node.FlowRunner;
import org.knime.core.node.NodeFactory;

public class FlowRunnerTest extends FlowTest {

    @Test
    public void theExampleRunsAndShowsItsView() throws Exception {
        // This must be registered before the run, because the watcher thread looks for the window
        // while the flow runs. shown then fails the test if the window never appeared.
        whenShown("View 0 - show", w -> { }, null);
        final FlowRunner run = shown(FlowRunner.run(new File("../example/flow.txt"), null, false));
        assertEquals(4, run.getOutput("colors", 0).getRowCount());
    }

    @Test
    public void everyFactoryIsRegisteredAndCreatesItsModel() throws Exception {
        final String plugin = Files.readString(new File("plugin.xml").toPath());
        try (Stream<java.nio.file.Path> files = Files.walk(new File("target/classes").toPath())) {
            for (final Object p : files.filter(f -> f.toString().endsWith("NodeFactory.class")).toArray()) {
                final String cls = new File("target/classes").toPath().relativize((java.nio.file.Path)p).toString()
                    .replace(".class", "").replace(File.separatorChar, '.');
                assertTrue(cls + " is not registered", plugin.contains("factory-class=\"" + cls + "\""));
                assertTrue(((NodeFactory<?>)Class.forName(cls).getDeclaredConstructor().newInstance())
                    .createNodeModel() != null);
            }
        }
    }
}
