/*
 * Loads a pre-rendered object as frames seen from several yaw and pitch angles, optionally at two
 * source scales, and draws the frame nearest a requested orientation into a RenderBuffer. The
 * constructor builds tables that map an angle quantised to 4 degrees onto the nearest break angle.
 * It then reads frame offsets, frame data and a palette from a resource and applies the palette to
 * every frame. draw normalises the angles, picks a frame through the tables and scales the frame
 * and its anchor in 8.8 fixed point. It records in mirroredYaw and mirroredPitch whether the image
 * was reflected.
 */
package unnamed;

import java.io.DataInputStream;

public class Sprite3D {
	/**
	 * Indexed [entry][yaw index], where entry = scaleLevel + (pitchIndex + group * pitchSteps) *
	 * scaleLevels, so the resource must store entries in that order.
	 */
	public Frame[][] frames;
	/**
	 * Per-frame anchor offsets in source pixels; draw scales them and subtracts them from the
	 * position.
	 */
	public short[][] xOffsets;
	public short[][] yOffsets;
	public int[] frameCounts;
	public int groupCount;
	private boolean circularYaw;
	private boolean circularPitch;
	private int yawSteps;
	private int pitchSteps;
	private int scaleLevels;
	private short[] yawBreaks;
	private short[] pitchBreaks;
	private int baseScale;
	private int nearScale;
	private byte[] yawLookup;
	private byte[] pitchLookup;
	public int paletteSize;
	public int[] palette;
	public boolean mirroredPitch;
	public boolean mirroredYaw;

	public Sprite3D(String path, short[] yawArray, short[] pitchArray, 
					int scale0, int scale1, boolean circularYawFlag, boolean circularPitchFlag) throws Exception {

		this.circularYaw = circularYawFlag;
		this.circularPitch = circularPitchFlag;
		this.yawBreaks = yawArray;
		this.pitchBreaks = pitchArray;

		if (yawArray == null) {
			this.yawSteps = 1;
		} else {
			this.yawSteps = yawArray.length;
		}

		if (pitchArray == null) {
			this.pitchSteps = 1;
		} else {
			this.pitchSteps = pitchArray.length;
		}

		// A scale1 of -1 means there is only one source scale.
		if (scale1 == -1) {
			this.scaleLevels = 1;
		} else {
			this.scaleLevels = 2;
		}

		this.buildLookupTables();
		this.baseScale = scale0;
		this.nearScale = scale1;

		// Resource layout: a version byte and an entry-count byte. Each entry has a frame-count
		// byte, and each frame has x and y offset shorts followed by Frame data. Last come a
		// palette-count byte and that many RGB ints. The counts are signed bytes.
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
		byte version = stream.readByte();
		this.groupCount = stream.readByte();
		this.frameCounts = new int[this.groupCount];
		this.frames = new Frame[this.groupCount][];
		this.xOffsets = new short[this.groupCount][];
		this.yOffsets = new short[this.groupCount][];

		for (int group = 0; group < this.groupCount; group++) {
			int frameCount = stream.readByte();
			this.frameCounts[group] = frameCount;
			this.frames[group] = new Frame[frameCount];
			this.xOffsets[group] = new short[frameCount];
			this.yOffsets[group] = new short[frameCount];

			for (int i = 0; i < frameCount; i++) {
				this.xOffsets[group][i] = stream.readShort();
				this.yOffsets[group][i] = stream.readShort();
				this.frames[group][i] = new Frame(stream, false, version);
			}
		}

		this.paletteSize = stream.readByte();
		this.palette = new int[this.paletteSize];

		for (int c = 0; c < this.paletteSize; c++) {
			// Alpha is forced to opaque.
			this.palette[c] = 0xff000000 | stream.readInt();
		}
		stream.close();

		for (int group = this.groupCount - 1; group >= 0; group--) {
			for (int frame = this.frameCounts[group] - 1; frame >= 0; frame--) {
				this.frames[group][frame].applyPalette(this.paletteSize, this.palette);
			}
		}
	}

	private void buildLookupTables() {
		int threshold;
		byte index;
		if (this.yawSteps > 1) {
			if (this.circularYaw) {
				// One entry per 4 degrees. Circular yaw covers 0..180 (46 entries) because draw
				// mirrors angles above 180; otherwise the table covers 0..360 (91 entries).
				this.yawLookup = new byte[46];
			} else {
				this.yawLookup = new byte[91];
			}

			// The threshold is the midpoint of two adjacent breaks divided by 4, since (a+b)>>3 =
			// (a+b)/2/4 and + binds before >>. For breaks 0 and 45 it is 5, so buckets 0..5 (0..23
			// degrees) map to index 0 and bucket 6 onward maps to index 1.
			threshold = this.yawBreaks[0] + this.yawBreaks[1] >> 3;
			index = 0;
			int last = (this.circularYaw) ? 45 : 90;

			for (int i = 0; i <= last; i++) {
				if (i > threshold) {
					index++;
					if (index >= this.yawSteps - 1) {
						// 400 is larger than any table index, so index stops at the last break.
						threshold = 400;
					} else {
						threshold = this.yawBreaks[index] + this.yawBreaks[index + 1] >> 3;
					}
				}
				this.yawLookup[i] = index;
			}
		}

		if (this.pitchSteps > 1) {
			if (this.circularPitch) {
				// Pitch tables are indexed by (pitch + 90) / 4 and cover 0..90 when circular (23
				// entries) or 0..180 otherwise (46 entries).
				this.pitchLookup = new byte[23];
			} else {
				this.pitchLookup = new byte[46];
			}

			threshold = this.pitchBreaks[0] + this.pitchBreaks[1] >> 3;
			index = 0;
			int last = (this.circularPitch) ? 22 : 45;

			for (int i = 0; i <= last; i++) {
				if (i > threshold) {
					index++;
					if (index >= this.pitchSteps - 1) {
						threshold = 400;
					} else {
						threshold = this.pitchBreaks[index] + this.pitchBreaks[index + 1] >> 3;
					}
				}
				this.pitchLookup[i] = index;
			}
		}
	}

	public void draw(RenderBuffer buffer, int x, int y, int size, int depth, 
					int yaw, int pitch, int group, int offset, int factor) throws Exception {
		try {
			byte yawIndex;
			if (this.yawSteps < 2) {
				yawIndex = 0;
				this.mirroredYaw = false;
			} else {
				while (yaw >= 360) yaw -= 360;
				while (yaw < 0) yaw += 360;

				// Yaw above 180 is reflected: 270 becomes 90, is read from yawLookup[22], and the
				// frame is drawn mirrored.
				if (yaw > 180 && this.circularYaw) {
					yawIndex = this.yawLookup[360 - yaw >> 2];
					this.mirroredYaw = true;
				} else {
					yawIndex = this.yawLookup[yaw >> 2];
					this.mirroredYaw = false;
				}
			}

			byte pitchIndex;
			if (this.pitchSteps < 2) {
				pitchIndex = 0;
				this.mirroredPitch = false;
			} else {
				// Shifts pitch from -90..90 into 0..180. Circular tables reflect values above 90,
				// so pitch 30 becomes 120, then 60.
				pitch += 90;
				if (pitch > 90 && this.circularPitch) {
					pitchIndex = this.pitchLookup[180 - pitch >> 2];
					this.mirroredPitch = true;
				} else {
					pitchIndex = this.pitchLookup[pitch >> 2];
					this.mirroredPitch = false;
				}
			}

			int scaleLevel;
			// The near source is used when size is at most nearScale + 5. size then becomes a
			// factor in which 256 means source size; for example, size 50 with baseScale 100 gives
			// 128, which halves width, height and offsets.
			if (this.scaleLevels > 1 && size <= this.nearScale + 5) {
				scaleLevel = 1;
				size = (size << 8) / this.nearScale;
			} else {
				scaleLevel = 0;
				size = (size << 8) / this.baseScale;
			}

			int spriteIndex = scaleLevel + (pitchIndex + group * this.pitchSteps) * this.scaleLevels;
			Frame frame = this.frames[spriteIndex][yawIndex];
			int height = frame.height * size >> 8;
			int width = frame.width * size >> 8;

			y -= this.yOffsets[spriteIndex][yawIndex] * size >> 8;

			// When mirrored, the x offset is measured from the right edge of the scaled frame.
			if (this.mirroredYaw) {
				x -= width - (this.xOffsets[spriteIndex][yawIndex] * size >> 8);
				frame.drawMirrored(buffer, x, y, width, height, depth, offset, factor);
			} else {
				x -= this.xOffsets[spriteIndex][yawIndex] * size >> 8;
				frame.draw(buffer, x, y, width, height, depth, offset, factor);
			}
		} catch (Exception ex) {
			// The exception is reported and the draw abandoned; after reportError, later screens
			// are not shown.
			AppUtil.reportError(ex, "Draw 3D " + x + " " + y + " " + size + " " + depth + " " + offset);
		}
	}
}
