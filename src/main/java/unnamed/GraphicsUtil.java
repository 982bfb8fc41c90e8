package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil
{
	public static void drawPixels(Graphics graphics, int pixels[], int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
	{
		graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, processAlpha);
	}

	public static void readPixels(Image image, int pixels[], int offset, int scanlength, int x, int y, int width, int height)
		throws Exception
	{
		image.getRGB(pixels, offset, scanlength, x, y, width, height);
	}

	public static void drawRegionAnchored(Graphics graphics, Image image, int srcX, int srcY, int width, int height, 
		int transform, int x, int y, int anchor)
	{
		int offsetY = 0;
		int offsetX = 0;
		// The center and bottom/right anchor bits are turned into offsets, so drawRegion always
		// gets top-left (20). A region 40 wide with anchor 24 at x 175 is drawn from x 135.
		if((anchor & 2) != 0)
			offsetY = height >> 1;
		else
		if((anchor & 0x20) != 0)
			offsetY = height;
		if((anchor & 1) != 0)
			offsetX = width >> 1;
		else
		if((anchor & 8) != 0)
			offsetX = width;
		graphics.drawRegion(image, srcX, srcY, width, height, transform, x - offsetX, y - offsetY, 20);
	}
}
