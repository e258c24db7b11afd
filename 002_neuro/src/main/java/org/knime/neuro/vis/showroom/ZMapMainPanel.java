/*
 * Stacks a ZMapDisplayPanel above a horizontal slider whose positions 0 to total frames minus one
 * pick the global frame to show. Frames are counted as in the display, along dimension 2, with a
 * 2D image counting as one.
 */
package org.knime.neuro.vis.showroom;

import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

/**
 * Creates the ZMap visualization.
 */
public class ZMapMainPanel<T extends RealType<T>> extends JPanel {

    private static final long serialVersionUID = 5479585452003035103L;

    private int width = 0;
    private int height = 0;

    /**
     * Constructor with given settings and a stack of z maps.
     */
    public ZMapMainPanel(final ShowSettings settings, final List<ImgPlus<T>> images) {

        final ZMapDisplayPanel<T> display = new ZMapDisplayPanel<>(settings, images);

        long lz = 0;
        for(ImgPlus<T> img : images) {
            if(img.numDimensions() > 2)
                lz += img.dimension(2);
            else
                lz++;
            // Overwritten on each pass, so these end up holding the last image's size.
            width = (int)img.dimension(0);
            height = (int)img.dimension(1);
        }

        // Example: images with 3 and 5 frames give a slider from 0 to 7.
        final JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, (int)lz - 1, 0);
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                JSlider source = (JSlider) e.getSource();
                // The display updates only once dragging ends, not on each intermediate value.
                if (source.getValueIsAdjusting() == false)
                    display.update(source.getValue());
            }
         });

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(display);
        add(slider);

        repaint();
    }

}
