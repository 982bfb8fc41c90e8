/*
 * Creates, when the class loads, the three fonts the screens draw text with: small plain, large
 * bold and small bold. It reads each one's pixel height once, right next to it.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts the screens draw with, and their heights.
 */
public class Config {
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int lineHeight = font.getHeight();
	public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static int largeFontHeight = largeFont.getHeight();
	public static Font scoreFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static int scoreFontHeight = scoreFont.getHeight();
}
