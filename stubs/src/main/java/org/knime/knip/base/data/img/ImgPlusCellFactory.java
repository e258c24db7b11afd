/* Stand-in for KNIME Image Processing (KNIP): creates image cells (held in memory). */
package org.knime.knip.base.data.img;

import java.io.IOException;

import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.node.ExecutionContext;

public final class ImgPlusCellFactory {

    public ImgPlusCellFactory(final ExecutionContext exec) {
    }

    public <T extends RealType<T>> ImgPlusCell<T> createCell(final ImgPlus<T> img) throws IOException {
        return new ImgPlusCell<>(img);
    }
}
