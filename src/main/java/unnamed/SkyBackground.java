/*
 * Draws a 176×220 window cut from a loaded image, scrolled by view offsets and clamped so that it
 * stays inside the image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sky background
 */
public class SkyBackground {

    public Image image;  // background image
    public int  width, height;

    //---- construction ----

    public SkyBackground(String resourcePath) throws Exception {
        image = Image.createImage(resourcePath);
        width  = image.getWidth();
        height = image.getHeight();
        // A smaller image could not fill the window that draw clamps against.
        if (height < 220 || width < 176) {
            throw new IllegalArgumentException("sky height error");
        }
    }

    //---- drawing ----

    /**
     * Draws the background
     *
     * @param g      graphics context
     * @param dx     horizontal offset
     * @param dy     vertical offset
     */
    public void draw(Graphics g, int dx, int dy) {
        // x is the window's center column, kept within [88, width-88]; with width 352 and dx 0, x
        // is 176.
        int x = (width  >> 1) + (dx * 5632 >> 16);
        if (x <= 88)           x = 88;
        if (width  - x <= 88)  x = width  - 88;
        int y = (height >> 1) - ((dy - 300) * 12320 >> 16);
        if (y <= 110)          y = 110;
        if (height - y <= 110) y = height - 110;
        // Drawing at the negated top-left corner shifts the window to the origin.
        g.drawImage(image, -(x - 88), -(y - 110), Graphics.TOP | Graphics.LEFT);
    }

}
