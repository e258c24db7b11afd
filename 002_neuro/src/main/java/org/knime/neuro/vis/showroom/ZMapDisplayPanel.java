/*
 * Paints one frame of a stack of label images as a grid of colored squares, each cell scaled by
 * the resize factor, with a color legend strip to its right, and lets the user edit the labels
 * with the mouse. Several images are treated as one sequence of frames along dimension 2, where a
 * 2D image counts as one frame. getCurrentImage and getCurLocalZPosition turn the global frame
 * index curZ into an image and a slice within it. Clicks swap or clear labels in the shown slice,
 * then computeCentroids refreshes the positions at which component numbers or names are drawn.
 */
package org.knime.neuro.vis.showroom;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.imglib2.RandomAccess;
import net.imglib2.meta.ImgPlus;
import net.imglib2.type.numeric.RealType;

/**
 * Class that paints the ZMaps.
 */
public class ZMapDisplayPanel<T extends RealType<T>> extends JPanel implements KeyListener {

    private static final long serialVersionUID = -2800165321162121122L;

    /**
     * Index i colors cells whose value is i; its size also bounds the values the rename dialog
     * accepts and sets the legend's steps.
     */
    private List<Color> colortable;
    private List<ImgPlus<T>> images;
    /**
     * Width and height in cells, read from the first image only; every image is read within these
     * bounds.
     */
    private int xLen;
    private int yLen;
    /**
     * Total frames over all images, the upper bound that update checks.
     */
    private int zLen;
    /**
     * Screen pixels per cell side, used both to paint and to map mouse coordinates back to cells.
     */
    private int resize;

    /**
     * Text for the last hovered cell, drawn under the grid.
     */
    private String posLabel = "";
    /**
     * Global frame index over the concatenated images, not a slice within one image.
     */
    private int curZ = 0;
    private List<String> frame_labels;

    private String animal_name;
    private boolean use_greyscale;
    /**
     * Last clicked cell, read by the rename button only when it is pressed, so a later click
     * before pressing moves the target.
     */
    private int xpos = 0;
    private int ypos = 0;
    /**
     * Centroid of each positive label in the shown slice, keyed by label and rebuilt by
     * computeCentroids.
     */
    private HashMap<Integer, Integer> centroids_x;
    private HashMap<Integer, Integer> centroids_y;
    /**
     * Display names keyed by label minus one.
     */
    private HashMap<Integer, String> componentNames;
    private boolean show_numbers;
    private boolean stdev_scale;
    private boolean enter_pressed = false;
    /**
     * These three are color table indices at which the legend marks -1 sigma, +1 sigma and 0 when
     * stdev_scale is set.
     */
    private int minus_sigma = 0;
    private int plus_sigma = 0;
    private int mu = 0;

    /**
     * Axis that holds the frames of an image with more than two dimensions.
     */
    private int selectedDim = 2;

    public ZMapDisplayPanel(final ShowSettings settings, final List<ImgPlus<T>> images) {

        if (settings == null) {
            throw new NullPointerException("You have to define the settings parameter.");
        }

        if (images == null) {
            throw new NullPointerException("You have to define the images parameter.");
        }

        this.images = images;
        this.resize = settings.getResizeFactor();
        xLen = (int)this.images.get(0).dimension(0);
        yLen = (int)this.images.get(0).dimension(1);
        zLen = 0;
        // Example: one image with 3 frames along dimension 2 plus one 2D image gives zLen 4.
        for(ImgPlus<T> img : this.images) {
            if(img.numDimensions() > 2)
                zLen += img.dimension(selectedDim);
            else
                zLen++;
        }
        componentNames = settings.getComponentNames();
        show_numbers = settings.showGlumNumbers();
        frame_labels = settings.getStimulusNames();
        animal_name = settings.getAnimalName();
        colortable = settings.getColorTable();
        // Grid width plus a legend strip ten cells wide; the height adds 25 pixels for the text
        // line.
        setPreferredSize(new Dimension((xLen * resize) + (10*resize), yLen * resize + 25));
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                // Screen pixels map to cells by integer division by resize, as in painting and
                // clicking. Example: resize 4, e.getY() 0 gives y 0.
                int x = Math.round(e.getX() / resize);
                int y = Math.round(e.getY() / resize);
                if (x < 0 || x >= xLen || y < 0 || y >= yLen)
                    return;

                ImgPlus<T> curImage = getCurrentImage(curZ);

                RandomAccess<T> orgCursor = curImage.randomAccess();
                int pos[] = new int[3];
                pos[0] = x;
                pos[1] = y;
                // Translates the global frame into the slice within the chosen image.
                pos[selectedDim] = getCurLocalZPosition(curZ);
                orgCursor.setPosition(pos);

                // The label shows the global frame curZ, while the value was read from its local
                // slice.
                posLabel = "( " + Integer.toString(x) + ", " + Integer.toString(y) + ", " + Integer.toString(curZ) +
                            " ): " + Float.toString(orgCursor.get().getRealFloat());
                repaint();
            }
        });
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                int x = Math.round(e.getX() / resize);
                int y = Math.round(e.getY() / resize);
                if (x >= 0 && x < xLen && y >= 0 && y < yLen) {

                    // Kept in fields because the rename button acts later, when it is pressed.
                    xpos = x;
                    ypos = y;

                    if(e.getButton() == MouseEvent.BUTTON1)
                    {
                        // A left click opens a small window whose button renames the clicked
                        // label.
                        final JFrame frame = new JFrame();
                        JPanel panel = new JPanel();
                        final JTextField textfield = new JTextField(10);
                        final JButton button = new JButton("rename");
                        button.addActionListener(new ActionListener() {
                            public void actionPerformed(final ActionEvent event) {
                                // Image, slice and cell are read when the button is pressed, from
                                // curZ, xpos and ypos as they are at that moment.
                                String newname = textfield.getText();

                                ImgPlus<T> curImage = getCurrentImage(curZ);

                                RandomAccess<T> orgCursor = curImage.randomAccess();
                                // A 2D image gets a third index as well, which its cursor ignores.
                                int pos[] = new int[Math.max(curImage.numDimensions(), 3)];
                                pos[0] = xpos;
                                pos[1] = ypos;
                                pos[selectedDim] = getCurLocalZPosition(curZ);
                                orgCursor.setPosition(pos);

                                float color = orgCursor.get().getRealFloat();
                                try
                                {
                                    float new_color = Float.valueOf(newname);
                                    // Accepted targets are 1 to table size minus one, and the
                                    // clicked cell must not be background 0; any failure,
                                    // including non-numeric text rejected by valueOf, jumps to the
                                    // catch with no cell changed.
                                    if(new_color <= 0 || new_color >= colortable.size() || color == 0)
                                        throw new Exception();

                                    // The passes below swap two labels in the shown slice, using
                                    // -2 as a value no accepted label takes. Example: clicked 3,
                                    // typed 5: cells of 5 become -2, cells of 3 become 5, then
                                    // cells of -2 become 3.
                                    if(new_color != color)
                                    {
                                        //temporary relabel other color to -2:
                                        for(int i = 0; i < yLen; i++) {
                                            pos[1] = i;
                                            for(int j = 0; j < xLen; j++) {
                                                pos[0] = j;
                                                orgCursor.setPosition(pos);
                                                if(orgCursor.get().getRealFloat() == new_color)
                                                    orgCursor.get().setReal(-2);
                                            }
                                        }
                                    }

                                    //relabel old color with new color:
                                    for(int i = 0; i < yLen; i++) {
                                        pos[1] = i;
                                        for(int j = 0; j < xLen; j++) {
                                            pos[0] = j;
                                            orgCursor.setPosition(pos);
                                            if(orgCursor.get().getRealFloat() == color)
                                                orgCursor.get().setReal(new_color);
                                        }
                                    }

                                    //replace temporary-colored elements with the old color to swap the entries
                                    for(int i = 0; i < yLen; i++) {
                                        pos[1] = i;
                                        for(int j = 0; j < xLen; j++) {
                                            pos[0] = j;
                                            orgCursor.setPosition(pos);
                                            if(orgCursor.get().getRealFloat() == -2)
                                                orgCursor.get().setReal(color);
                                        }
                                    }

                                    // Label positions changed, so the drawn numbers move with
                                    // them.
                                    computeCentroids();
                                }
                                catch(Exception e)
                                {
                                    System.err.println("only numbers allowed, max " + colortable.size() + " colors available");
                                }

                                repaint();
                                // The window closes whether or not the rename succeeded.
                                frame.dispose();
                            }
                        });

                        panel.add(textfield);
                        panel.add(button);
                        frame.getContentPane().add(panel);
                        frame.pack();
                        frame.setLocationRelativeTo(null);
                        frame.setVisible(true);
                    }
                    if(e.getButton() == MouseEvent.BUTTON3)
                    {
                        //delete everything with this color if right click
                        ImgPlus<T> curImage = getCurrentImage(curZ);
                        RandomAccess<T> orgCursor = curImage.randomAccess();
                        int pos[] = new int[Math.max(curImage.numDimensions(), 3)];
                        pos[0] = xpos;
                        pos[1] = ypos;
                        pos[selectedDim] = getCurLocalZPosition(curZ);
                        orgCursor.setPosition(pos);

                        // Every cell in this slice with the clicked value becomes background 0;
                        // clicking background changes nothing.
                        float color = orgCursor.get().getRealFloat();
                        for(int i = 0; i < yLen; i++) {
                            pos[1] = i;
                            for(int j = 0; j < xLen; j++) {
                                pos[0] = j;
                                orgCursor.setPosition(pos);
                                if(orgCursor.get().getRealFloat() == color)
                                    orgCursor.get().setReal(0);
                            }
                        }
                    }

                    // Runs after any in-range click; for a left click the rename has not happened
                    // yet, and the button recomputes again afterwards.
                    computeCentroids();
                }

                repaint();
            }
        });

        // Without this, centroids stay null until the first update or click; paint only reads them
        // when show_numbers is set.
        if(show_numbers)
            computeCentroids();
    }

    /**
     * Computes the centroid of each component in the current slice.
     */
    private void computeCentroids() {

        //maps to from key (component number) to a value (sum of x / y / positions)
        HashMap<Integer, Integer> xpos = new HashMap<Integer, Integer>();
        // These local maps shadow the xpos and ypos fields and hold coordinate sums per label.
        HashMap<Integer, Integer> ypos = new HashMap<Integer, Integer>();

        //counts all pixel that belong to a certain component
        HashMap<Integer, Integer> amount = new HashMap<Integer, Integer>();
        // Replaced rather than cleared, so labels gone from the slice drop out of the drawing.
        centroids_x = new HashMap<Integer, Integer>();
        centroids_y = new HashMap<Integer, Integer>();

        ImgPlus<T> curImg = getCurrentImage(curZ);

        RandomAccess<T> orgCursor = curImg.randomAccess();
        int pos[] = new int[Math.max(curImg.numDimensions(), 3)];
        pos[selectedDim] = getCurLocalZPosition(curZ);

        for(int y = 0; y < yLen; y++) {
            pos[1] = y;
            for(int x = 0; x < xLen; x++) {
                pos[0] = x;
                orgCursor.setPosition(pos);
                // Values are truncated to int, so 2.7 counts as label 2; zero and negative cells
                // are skipped.
                int current_value = (int)orgCursor.get().getRealFloat();

                //track the position of each gl, so we know where to put our text...
                if (current_value > 0)
                {
                    //make sure the hashmaps have the current component as index:
                    if(!xpos.containsKey(current_value))
                    {
                        xpos.put(current_value, 0);
                        ypos.put(current_value, 0);
                        amount.put(current_value, 0);
                    }

                    //add current position to hashmap:
                    xpos.put(current_value, xpos.get(current_value) + x);
                    ypos.put(current_value, ypos.get(current_value) + y);

                    //increase amount of pixels in hashmap:
                    amount.put(current_value, amount.get(current_value)+1);
                }
            }
        }
        //averaging the values and storing the centroids:
        for (Integer current_key : xpos.keySet()) {
            // Example: label 2 at (1,1) and (4,2) sums x 5, y 3 over count 2, so 2.5 rounds to 3
            // and 1.5 to 2, giving centroid (3,2).
            double size = amount.get(current_key);
            centroids_x.put(current_key, (int) Math.round(xpos.get(current_key) / size));
            centroids_y.put(current_key, (int) Math.round(ypos.get(current_key) / size));
        }
    }


    /**
     * Returns the current z slice to the given global z.
     * @param z Global z position.
     * @return Current slice.
     */
    private ImgPlus<T> getCurrentImage(final long z) {
        // This returns the first image whose running frame count is above z. It returns null
        // when z is past the total.
        long curSum = 0;
        // Example: an image with 3 frames and one 2D image give running counts 3 and 4, so z 0 to
        // 2 select the first and z 3 the second.
        for(ImgPlus<T> img : images) {
            if(img.numDimensions() > 2)
                curSum += img.dimension(selectedDim);
            else
                curSum++;
            if(curSum > z)
                return img;
        }
        return null;
    }

    /**
     * Returns the local z position in the local slice.
     * @param z Global z position.
     * @return Local z position.
     */
    private int getCurLocalZPosition(final long z) {
        long curSum = 0;
        int pos = 0;
        // For a frame inside a multi-frame image this is its offset there. Example: images of 3
        // and 5 frames, z 4: 0+3 is not above 4, so curSum becomes 3; then 3+5 is above 4, giving
        // slice 1.
        for(ImgPlus<T> img : images) {
            if(img.numDimensions() > 2) {
                if(curSum + img.dimension(selectedDim) > z) {
                    pos = (int)(z-curSum);
                    break;
                }
                else
                    curSum += img.dimension(selectedDim);
            }
            else
                curSum++;
        }
        // Stays 0 if no multi-frame image reaches past z.
        return pos;
    }

    public void paint(final Graphics g) {

        super.paint(g);

        Font font = new Font("SansSerif", Font.BOLD, 12);
        g.setFont(font);

        ImgPlus<T> curImage = getCurrentImage(curZ);

        RandomAccess<T> orgCursor = curImage.randomAccess();
        int pos[] = new int[Math.max(curImage.numDimensions(), 3)];
        pos[selectedDim] = getCurLocalZPosition(curZ);
        for (int y = 0; y < yLen; y++) {
            pos[1] = y;
            for (int x = 0; x < xLen; x++) {
                pos[0] = x;
                orgCursor.setPosition(pos);
                // Cell (x, y) covers a resize by resize square at pixel (x*resize, y*resize).
                Rectangle rect = new Rectangle(x * resize, y * resize, resize, resize);

                int colorIndex = (int)orgCursor.get().getRealFloat();
                // Values inside the table take their color; values below zero get a fixed fill
                // chosen by use_greyscale; values past the table are reported and left unpainted.
                if (colorIndex >= 0 && colorIndex <= colortable.size() - 1) {
                    g.setColor(colortable.get(colorIndex));
                    g.fillRect(rect.x, rect.y, rect.width, rect.height);
                } else if (colorIndex < 1) {
                    if (use_greyscale)
                        g.setColor(Color.cyan);
                    else
                        g.setColor(Color.darkGray);
                    g.fillRect(rect.x, rect.y, rect.width, rect.height);
                }
                else
                {
                    System.err.println("Ignoring out of range value: " + colorIndex);
                }
            }

        }
        int count = 0;
        // The legend has about one row per cell row, stepping through the table from its last
        // color at the top. Example: 256 colors over 128 rows gives step 2, rows showing 255, 253,
        // 251 and so on; 64 colors over 128 rows gives step 0.5, each color on two rows.
        double step_size = (double) colortable.size() / (double) yLen;
        double color_count = 0.0;
        int mu_pos = 0;
        int p_sigma_pos = 0;
        int m_sigma_pos = 0;

        while (color_count < colortable.size()) {
            g.setColor(colortable.get(colortable.size() - 1 - (int) color_count));
            Rectangle rect = new Rectangle(xLen * resize, count * resize, 10 * resize, resize);
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
            count++;
            color_count = color_count + step_size;

            // Each mark keeps the pixel row just after the first legend row whose next index drops
            // to or below its target.
            if (stdev_scale) {
                if (mu_pos == 0 && colortable.size() - 1 - (int) color_count <= mu)
                    mu_pos = count * resize;
                if (p_sigma_pos == 0 && colortable.size() - 1 - (int) color_count <= plus_sigma)
                    p_sigma_pos = count * resize;
                if (m_sigma_pos == 0 && colortable.size() - 1 - (int) color_count <= minus_sigma)
                    m_sigma_pos = count * resize;
            }

        }
        if (stdev_scale) {
            g.setColor(Color.BLACK);
            // Pixel distance from the 0 mark to the +1 mark; the +2 and -2 marks lie one more such
            // distance beyond +1 and -1.
            int sigma = p_sigma_pos - mu_pos;
            // Each mark is a tick resize pixels thick across the rightmost three cells of the
            // legend.
            for (int j = 0; j < resize; j++) {
                g.drawLine(xLen * resize + 7 * resize, mu_pos + j, xLen * resize + 10 * resize - 1, mu_pos + j);
                g.drawLine(xLen * resize + 7 * resize, m_sigma_pos + j, xLen * resize + 10 * resize - 1, m_sigma_pos + j);
                g.drawLine(xLen * resize + 7 * resize, p_sigma_pos + j, xLen * resize + 10 * resize - 1, p_sigma_pos + j);
                g.drawLine(xLen * resize + 7 * resize, m_sigma_pos - sigma + j, xLen * resize + 10 * resize - 1, m_sigma_pos - sigma + j);
                g.drawLine(xLen * resize + 7 * resize, p_sigma_pos + sigma + j, xLen * resize + 10 * resize - 1, p_sigma_pos + sigma + j);


            }
            // Labels sit just right of the legend, one cell below the top of their tick.
            g.drawString("  0", xLen * resize + 10 * resize, mu_pos + resize);
            g.drawString(" +1", xLen * resize + 10 * resize, p_sigma_pos + resize);
            g.drawString(" -1", xLen * resize + 10 * resize, m_sigma_pos + resize);
            g.drawString(" +2", xLen * resize + 10 * resize, p_sigma_pos + sigma + resize);
            g.drawString(" -2", xLen * resize + 10 * resize, m_sigma_pos - sigma + resize);

        }
        g.setColor(Color.BLACK);
        // The status line with animal, position and frame is drawn only for frames past the end of
        // the stimulus name list.
        if (curZ >= frame_labels.size())
            g.drawString("animal: " + animal_name + ", cursor position: " + posLabel + " frame: " + curZ, 5, resize * yLen + 20);
        g.drawString(posLabel, 10, resize * yLen + 40);
        if (show_numbers) {
            for (Integer x_iter : centroids_x.keySet()) {
                // A name replaces the number when componentNames has an entry for label minus one,
                // so label 1 uses key 0.
                if(componentNames != null && componentNames.containsKey(x_iter - 1))
                    g.drawString(componentNames.get(x_iter - 1), centroids_x.get(x_iter) * resize, centroids_y.get(x_iter) * resize);
                else
                    g.drawString(x_iter.toString(), centroids_x.get(x_iter) * resize, centroids_y.get(x_iter) * resize);
            }
        }
    }

    public void update(final int newZ) {
        // Out-of-range frames are ignored, but centroids and the picture are still refreshed.
        if (newZ >= 0 && newZ < zLen)
            curZ = newZ;
        // The numbers follow the shown slice.
        computeCentroids();
        repaint();
    }


    public void movie_frame(final Graphics movie, final int newZ) {
        // Paints onto the given Graphics without recomputing centroids, so drawn numbers come from
        // the last computeCentroids call.
        curZ = newZ;
        paint(movie);
    }

    @Override
    public void keyPressed(KeyEvent EVENT) {  }

    @Override
    public void keyReleased(KeyEvent EVENT) {  }

    @Override
    public void keyTyped(KeyEvent EVENT) {
        // Only Enter produces output; every other key is ignored.
        int key = EVENT.getKeyCode();
        if (key == KeyEvent.VK_ENTER)
        {
            System.out.println("enter");
        }
    }

}
