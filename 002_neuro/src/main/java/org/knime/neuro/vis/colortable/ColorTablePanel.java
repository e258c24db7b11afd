/*
 * Paints a colour table as horizontal lines stacked from top to bottom, so the first entry sits at
 * the top and the last at the bottom. setColorTable stores the array and raises a flag. The next
 * paint redraws the gradient into a cached image. Later paints reuse that image until
 * setColorTable is called again.
 */
package org.knime.neuro.vis.colortable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Panel that paints a color table as a vertical gradient.
 */
public final class ColorTablePanel extends JPanel {

    /** Generated serial version uid. */
    private static final long serialVersionUID = -5846487691423929537L;

    /** The colortable. */
    private Color[] colorTable;

    /** Buffered image. */
    private BufferedImage gradient;

    /** Flag for repainting the colortable. */
    private boolean repaint;

    /**
     * @see javax.swing.JComponent#paint(java.awt.Graphics)
     */
    @Override
    public void paint(final Graphics g) {
        super.paint(g);

        if (colorTable != null) {

            int sizeX = getWidth();
            int sizeY = getHeight();

            if ((gradient == null) || repaint) {

                gradient = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_INT_RGB);

                Graphics2D g2d = gradient.createGraphics();

                // Entries per pixel row. With 256 colours and a height of 128 this is 2.0, so row
                // i takes entry 2i and the loop covers entries 0 to 252.
                double multi = (double)colorTable.length / sizeY;
                double index = 0;
                for (int i = 0; i < sizeY - 1; i++) {

                    g2d.setColor(colorTable[(int)index]);
                    g2d.drawLine(0, i, sizeX, i);

                    index += multi;

                }
                // The bottom row always takes the last entry, which the stepped index can skip, as
                // entry 255 in the example above.
                g2d.setColor(colorTable[colorTable.length - 1]);
                g2d.drawLine(0, sizeY - 1, sizeX, sizeY - 1);

                repaint = false;
            }

            g.drawImage(gradient, 0, 0, this);
        }
    }

    /**
     * Sets the new colortable.
     * 
     * @param colorTable the colortable.
     */
    public void setColorTable(final Color[] colorTable) {

        if (colorTable == null) {
            throw new NullPointerException();
        }

        this.colorTable = colorTable;
        repaint = true;
        repaint();

    }

}
