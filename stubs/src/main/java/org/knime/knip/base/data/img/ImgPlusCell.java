/* Stand-in for KNIME Image Processing (KNIP): a cell holding an image; its text gives dimensions and pixel type. */
package org.knime.knip.base.data.img;

import java.util.Arrays;

import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

public class ImgPlusCell<T extends RealType<T>> extends DataCell implements ImgPlusValue<T> {

    public static final DataType TYPE = DataType.getType(ImgPlusCell.class);

    private final ImgPlus<T> m_img;

    ImgPlusCell(final ImgPlus<T> img) {
        m_img = img;
    }

    @Override
    public ImgPlus<T> getImgPlus() {
        return m_img;
    }

    @Override
    public long[] getDimensions() {
        final long[] dims = new long[m_img.numDimensions()];
        m_img.dimensions(dims);
        return dims;
    }

    @Override
    public String toString() {
        return Arrays.toString(getDimensions()) + " " + m_img.firstElement().getClass().getSimpleName();
    }
}
