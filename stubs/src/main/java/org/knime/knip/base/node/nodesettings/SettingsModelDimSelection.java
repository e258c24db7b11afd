/* Stand-in for KNIME Image Processing (KNIP): the selected axes ("X", "Y", "Z", "Channel", "Time") of an image. */
package org.knime.knip.base.node.nodesettings;

import java.util.Arrays;
import java.util.List;

import net.imglib2.meta.ImgPlus;

import org.knime.core.node.defaultnodesettings.SettingsModel;

public class SettingsModelDimSelection extends SettingsModel {

    public SettingsModelDimSelection(final String key, final String... defaultLabels) {
        super(key, String[].class, defaultLabels);
    }

    /** The indices of the image's dimensions whose axis label is selected, in ascending order. */
    public int[] getSelectedDimIndices(final int numDims, final ImgPlus<?> img) {
        final List<String> labels = Arrays.asList(getSelectedDimLabels());
        return java.util.stream.IntStream.range(0, numDims)
            .filter(d -> labels.contains(img.axis(d).type().getLabel())).toArray();
    }

    public String[] getSelectedDimLabels() {
        return (String[])getValue();
    }

    public void setSelectedDimLabels(final String[] labels) {
        setValue(labels);
    }

    @Override
    public String toString() {
        return Arrays.toString(getSelectedDimLabels());
    }
}
