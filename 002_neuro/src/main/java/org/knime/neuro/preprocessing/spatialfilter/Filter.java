package org.knime.neuro.preprocessing.spatialfilter;

import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

/**
 * Interface for all filter types. Contains the "runfilter" method which needs
 * to be implemented.
 * @param <T> pixel type of the image
 */
public interface Filter< T extends RealType< T>> {

    /**
     * Runs filter. See implementations for more info.
     * @param srcImg  original image
     * @return filtered image
     */
    ImgPlus< T> runfilter(final ImgPlus< T> srcImg);

}
