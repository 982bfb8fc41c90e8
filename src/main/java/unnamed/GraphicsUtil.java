package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil
{
	public static void drawPixels(Graphics graphics, int pixels[], int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
	{
		if(!processAlpha)
		{
			graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, false);
			return;
		}
		// MicroEmulator's drawRGB stores alpha instead of blending it, which paints transparent
		// pixels black. So each row is drawn as its runs of non-transparent pixels, and what is
		// behind the transparent ones (the sky) stays.
		for(int row = 0; row < height; row++)
		{
			int start = offset + row * scanlength;
			int col = 0;
			while(col < width)
			{
				while(col < width && pixels[start + col] >>> 24 == 0)
					col++;
				int first = col;
				while(col < width && pixels[start + col] >>> 24 != 0)
					col++;
				if(col > first)
					graphics.drawRGB(pixels, start + first, scanlength, x + first, y + row, col - first, 1, false);
			}
		}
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
		// gets top-left. A region 40 wide anchored top-right at x 175 is drawn from x 135.
		if((anchor & Graphics.VCENTER) != 0)
			offsetY = height >> 1;
		else
		if((anchor & Graphics.BOTTOM) != 0)
			offsetY = height;
		if((anchor & Graphics.HCENTER) != 0)
			offsetX = width >> 1;
		else
		if((anchor & Graphics.RIGHT) != 0)
			offsetX = width;
		graphics.drawRegion(image, srcX, srcY, width, height, transform, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
	}
}
