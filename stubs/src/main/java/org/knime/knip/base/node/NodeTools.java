/* Stand-in for KNIME Image Processing (KNIP): helpers of its nodes. */
package org.knime.knip.base.node;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public final class NodeTools {

    private NodeTools() {
    }

    /**
     * The index of the column named in the model if it holds the wanted value type, else of the first column that
     * does (the model is set to its name); -1 when there is none. Excluded columns are passed over.
     */
    public static int silentOptionalAutoColumnSelection(final DataTableSpec spec, final SettingsModelString model,
        final Class<? extends DataValue> valueClass, final Integer... excludeCols) {
        final List<Integer> excluded = Arrays.asList(excludeCols);
        final IntPredicate fits =
            i -> spec.getColumnSpec(i).getType().isCompatible(valueClass) && !excluded.contains(i);
        final int named = spec.findColumnIndex(model.getStringValue());
        if (named >= 0 && fits.test(named)) {
            return named;
        }
        for (int i = 0; i < spec.getNumColumns(); i++) {
            if (fits.test(i)) {
                model.setStringValue(spec.getColumnSpec(i).getName());
                return i;
            }
        }
        return -1;
    }
}
