package org.knime.neuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Test;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.FlowRunner;
import org.knime.core.node.NodeFactory;

public class FlowRunnerTest extends FlowTest {

    @Test
    public void connectedNodesPassTheirTables() throws Exception {
        file("movie.csv", "RowID,width: 3,height: 2,frames: 2\n"
            + "a,1.0,2.0,3.0\nb,4.0,5.0,6.0\nc,7.0,8.0,9.0\nd,10.0,11.0,12.0\n");
        final BufferedDataTable out = run(
            "movie org.knime.neuro.preprocessing.tabletoimage.TableToImageNodeFactory in=movie.csv\n"
                + "table org.knime.neuro.misc.imagetotable.ImageToTableNodeFactory in=movie.0\n").getOutput("table", 0);
        assertEquals(4, out.getRowCount());
        assertEquals("width: 3", out.getDataTableSpec().getColumnSpec(0).getName());
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 3; c++) {
                assertEquals(3 * r + c + 1, num(out, r, c), 0);
            }
        }
        assertEquals("1, 1", row(out, 3).getKey().toString());
    }

    @Test
    public void settingOutOfBoundsStopsTheFlow() throws Exception {
        tif("m.tif", 2, 2, 3, (x, y, t) -> t);
        final String msg = failure(
            "blocks org.knime.neuro.misc.makeblocks.MakeBlocksNodeFactory in=m.tif BLOCKLENGTH=0\n");
        assertTrue(msg, msg.contains("\"BLOCKLENGTH\" must be in [1, 2147483647]"));
        assertTrue(failure("blocks org.knime.neuro.misc.makeblocks.MakeBlocksNodeFactory in=m.tif LENGTH=3\n")
            .contains("\"LENGTH\" not found"));
    }

    @Test
    public void theExampleRunsAndShowsItsView() throws Exception {
        whenShown("View 0 - show", w -> { }, null);
        final FlowRunner run = FlowRunner.run(new File("../example/flow.txt"), null, false);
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
