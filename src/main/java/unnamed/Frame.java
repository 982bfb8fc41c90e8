package unnamed;

import java.io.DataInputStream;

/**
 * One sprite frame. In the stream: width and height (unsigned bytes), then one palette index a
 * pixel, row by row. applyPalette turns the indexes into ARGB pixels; unless the frame is opaque,
 * index 0 is transparent.
 */
public class Frame {
	public int width;
	public int height;
	public boolean opaque;
	public byte[] indexes;
	public int[] pixels;

	public Frame(DataInputStream stream, boolean opaque, int pens) throws Exception {
		this.opaque = opaque;
		width = stream.readUnsignedByte();
		height = stream.readUnsignedByte();
		indexes = new byte[width * height];
		stream.readFully(indexes);
	}

	/**
	 * Transparent pixels stay 0; palette colours are opaque, so never 0.
	 */
	public void applyPalette(int paletteSize, int[] palette) {
		pixels = new int[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			int index = indexes[i] & 0xFF;
			if (opaque || index != 0) {
				pixels[i] = palette[index];
			}
		}
	}

	/**
	 * Scales the frame to w x h with its top-left at (x, y), inside the buffer's clip. Like
	 * RowRenderer, a pixel is written only where depth is nearer (smaller) than the stored one,
	 * which it then replaces, and the colour is shaded by factor (16 keeps it) plus offset.
	 */
	public void draw(RenderBuffer buffer, int x, int y, int w, int h, int depth, int offset, int factor) {
		drawScaled(buffer, x, y, w, h, depth, offset, factor, false);
	}

	public void drawMirrored(RenderBuffer buffer, int x, int y, int w, int h, int depth, int offset, int factor) {
		drawScaled(buffer, x, y, w, h, depth, offset, factor, true);
	}

	private void drawScaled(RenderBuffer buffer, int x, int y, int w, int h, int depth, int offset, int factor, boolean mirrored) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int left = x < buffer.clipX1 ? buffer.clipX1 : x;
		int right = x + w - 1 > buffer.clipX2 ? buffer.clipX2 : x + w - 1;
		int top = y < buffer.clipY1 ? buffer.clipY1 : y;
		int bottom = y + h - 1 > buffer.clipY2 ? buffer.clipY2 : y + h - 1;
		byte dz = (byte) depth;

		for (int row = top; row <= bottom; row++) {
			int src = (row - y) * height / h * width;
			int pos = row * buffer.width + left;
			for (int col = left; col <= right; col++, pos++) {
				int sx = (col - x) * width / w;
				if (mirrored) {
					sx = width - 1 - sx;
				}
				int c = pixels[src + sx];
				if (c != 0 && dz < buffer.alphas[pos]) {
					buffer.pixels[pos] = 0xFF000000 + ((c & 0xF0F0F0) * factor + offset >> 4);
					buffer.alphas[pos] = dz;
				}
			}
		}
	}
}
