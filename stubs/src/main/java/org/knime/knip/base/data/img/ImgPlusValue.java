/* Stand-in for KNIME Image Processing (KNIP): the value of a cell holding an image. */
package org.knime.knip.base.data.img;

import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataValue;

public interface ImgPlusValue<T extends RealType<T>> extends DataValue {

    ImgPlus<T> getImgPlus();

    long[] getDimensions();
}
