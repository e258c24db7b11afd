/*
 * Flattens every image in the table's first column into one dense float matrix whose rows are
 * pixels (y*width+x) and whose columns are frames, stacking each row's third dimension after the
 * previous one. The constructor makes a first pass to count the total frames and size the matrix.
 * read then makes a second pass to fill it, and the getters expose the result.
 */
package org.knime.neuro.movie.splitmovie;

import cern.colt.matrix.tfloat.FloatMatrix2D;
import cern.colt.matrix.tfloat.impl.DenseFloatMatrix2D;

import java.util.Iterator;

import net.imglib2.Cursor;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.knip.base.data.img.ImgPlusValue;

/**
 * This class contains a method to read a Data Table containing Images and writes it to
 * a matrix
 */
public class ReadData<T extends RealType<T>> {

    private FloatMatrix2D matrix;

    private int width;

    private int height;

    private int frames;

    private int m_colIndex = 0;

    private int selectedDim = 2;

    ReadData(final BufferedDataTable data) {

        Iterator<DataRow> iter = data.iterator();

        DataRow row = null;

        frames = 0;
        width = 0;
        height = 0;

        while (iter.hasNext()) {
            row = iter.next();

            ImgPlus<T> img =
                    ((ImgPlusValue<T>)row.getCell(m_colIndex)).getImgPlus();

            // Frames add up across rows, but width and height are overwritten on each row, so the
            // last row's size sets the pixel count and every image is expected to match it. An
            // empty table leaves all three at 0.
            frames = frames + (int)img.dimension(2);
            width = (int)img.dimension(0);
            height = (int)img.dimension(1);

        }
        matrix = new DenseFloatMatrix2D(width * height, frames);
        read(data);

    }

    private void read(final BufferedDataTable data) {

        Iterator<DataRow> iter = data.iterator();

        DataRow row = null;

        int last_frames = 0;

        int frame_offset = 0;

        while (iter.hasNext()) {

            // frame_offset grows by the previous row's depth before each row is read, so depths 10
            // then 5 put the second image's frame 0 in matrix column 10.
            frame_offset = frame_offset + last_frames;

            row = iter.next();

            ImgPlus<T> img =
                    ((ImgPlusValue<T>)row.getCell(m_colIndex)).getImgPlus();

            Cursor<T> imgCursor = img.localizingCursor();

            last_frames = (int)img.dimension(2);

            // pos is read as x, y, frame, so each image needs at least three dimensions.
            int[] pos = new int[img.numDimensions()];

            while (imgCursor.hasNext()) {

                imgCursor.fwd();

                imgCursor.localize(pos);

                matrix.setQuick(pos[1] * width + pos[0], frame_offset + pos[2],
                        imgCursor.get().getRealFloat());
            }

        }
    }

    /**
     * 
     * @return read image data in a matrix
     */
    public FloatMatrix2D getMatrix() {
        return matrix;
    }

    /**
     * 
     * @return returns the width of the movie
     */
    public int getWidth() {
        return width;
    }

    /**
     * 
     * @return returns the height of the movie
     */
    public int getHeight() {
        return height;
    }

    /**
     * 
     * @return returns the number of frames of the movie
     */
    public int getFrames() {
        return frames;
    }
}
