/*
 * Checks Frame's scaled, depth-tested drawing with a tiny hand-built frame. The setup builds the
 * frame and a cleared buffer, and each test draws it and reads pixels and depths back, covering
 * mirroring, shading, scaling and clipping.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** A 2x2 frame: red, transparent / green, red; drawn into a 4x4 buffer cleared to depth 127. */
public class FrameTest {
	static final int RED = 0xFFF00000, GREEN = 0xFF00F000;
	Frame frame;
	RenderBuffer buffer;

	@Before
	public void frameAndBuffer() throws Exception {
		// Bytes are width 2, height 2, then palette indexes 1, 0, 2, 1 row by row; index 0 stays
		// transparent because the frame is not opaque.
		frame = new Frame(new DataInputStream(new ByteArrayInputStream(new byte[] { 2, 2, 1, 0, 2, 1 })), false, 3);
		frame.applyPalette(3, new int[] { 0xFF000000, RED, GREEN });
		buffer = new RenderBuffer(4, 4);
		buffer.setLineFill(0, (byte) 127);
		buffer.flushFill();
		buffer.flushAlpha();
	}

	int at(int x, int y) {
		return buffer.pixels[y * 4 + x];
	}

	@Test
	public void drawWritesOnlyNearerOpaquePixelsAndShadesThem() {
		frame.draw(buffer, 1, 1, 2, 2, 10, 0, 16);
		assertEquals(RED, at(1, 1));
		assertEquals(0, at(2, 1));
		assertEquals(127, buffer.alphas[1 * 4 + 2]);
		assertEquals(GREEN, at(1, 2));
		assertEquals(10, buffer.alphas[2 * 4 + 1]);

		frame.drawMirrored(buffer, 1, 1, 2, 2, 10, 0, 16);
		assertEquals(GREEN, at(1, 2));
		frame.drawMirrored(buffer, 1, 1, 2, 2, 9, 0, 8);
		// Factor 8 halves each channel: 0xF00000 times 8, shifted right by 4, gives 0x780000.
		// Depth 9 beats the stored 10.
		assertEquals(0xFF780000, at(2, 1));
		assertEquals(0xFF007800, at(2, 2));
		assertEquals(9, buffer.alphas[2 * 4 + 2]);
	}

	@Test
	public void drawScalesAndStaysInsideTheClip() {
		frame.draw(buffer, -1, -1, 4, 4, 10, 0, 16);
		assertEquals(RED, at(0, 0));
		assertEquals(0, at(2, 0));
		assertEquals(RED, at(2, 2));
		frame.draw(buffer, 3, 3, 4, 4, 5, 0, 16);
		assertEquals(RED, at(3, 3));

		buffer.setClip(1, 1, 1, 1);
		frame.draw(buffer, 0, 0, 2, 2, 1, 0, 8);
		// Depth 1 would have won here, so the unchanged red shows the clip kept the draw to (1,
		// 1).
		assertEquals(RED, at(0, 0));
		assertEquals(0xFF780000, at(1, 1));
	}
}
