package unnamed;

/**
 * Perspective renderer
 *
 * Holds the perspective, scale and shade tables for drawing into a RenderBuffer.
 */
public class PerspectiveRenderer {

	// ---- buffer parameters ----
	public int rowStep;              // pixels per buffer row

	public int spare, halfRows;
	public int   tileSize;
	public int   altStep, rowCount;
	public int[] stepTable;
	public int viewX, viewY, pixelX, pixelY;
	public int tileX, tileY, viewHeight;
	public int padLeft, padRight, padTop, padBottom, padStep;

	public int maxZone, zoneCount;

	public int[] zones;
	public int   shift = 3;

	public int   baseLevel, gainScale, shadeScale;

	public int   center, mirrorRow;

	public byte[] shadeLevels;
	public int[]  shadeWeights;

	/** rowOffsets[i] = (H-1-i) * buffer width, precomputed */
	public int[]      rowOffsets;
	/** scaleTable[step] = ((115343360/(tan(rightAngle)*step))<<6>>2)*gain>>4 */
	public int[]      scaleTable;

	public RenderBuffer source;

	public void configure(RenderBuffer ri, int leftDeg, int rightDeg, int centerOffset, int shiftValue, int[] pat, int level, int gain, int shade) {
		source   = ri;
		rowStep  = ri.width;  // pixels per buffer row
		rowCount = ri.height;   // buffer rows
		leftAngle    = leftDeg;
		rightAngle    = rightDeg;
		center      = centerOffset;
		shift      = shiftValue;
		zones      = pat;
		baseLevel  = level;
		gainScale  = gain;
		halfRows         = rowStep >> 1;
		altStep          = (rowStep * 3) >> 1;
		zoneCount        = pat.length;
		// The last pat entry sizes the shade tables, so pat needs two or more ascending entries.
		maxZone          = pat[zoneCount - 1];
		shadeScale       = shade;
		shadeLevels      = new byte[maxZone];
		shadeWeights     = new int[maxZone];
		// first band: full brightness
		for (int i = 0; i < pat[0]; i++) {
			shadeLevels[i]  = 16;
			shadeWeights[i] = 0;
		}
		// middle band: fading
		int slope;
		if (pat[1] != pat[0])
			slope = 393216 / (pat[1] - pat[0]);
		else
			slope = 0;
		int accum = 983040;
		for (int i = pat[0]; i < pat[1]; i++) {
			shadeLevels[i]  = (byte)(accum >> 16);
			shadeWeights[i] = shadeScale * (16 - (accum >> 16));
			accum -= slope;
		}
		// tileSize must be set before configure is called.
		int steps = maxZone + tileSize;
		scaleTable   = new int[steps];
		rowOffsets   = new int[rowCount];
		int rightTan = TrigTable.tan(rightDeg);
		int centerRow = rowCount >> 1;
		// Index 0 stays 0 because a step of 0 would divide by zero.
		for (int s = 1; s < steps; s++) {
			scaleTable[s] = (115343360 / (rightTan * s) << 6 >> 2) * gain >> 4;
		}
		int lastRow = rowCount - 1;
		for (int i = rowCount - 1; i >= 0; i--) {
			// Row 0 maps to the last image row.
			rowOffsets[i] = (lastRow - i) * rowStep;  // buffer row offset
		}
		stepTable = new int[steps];
		int side = TrigTable.tan(leftDeg);
		for (int i = 1; i < steps; i++) {
			stepTable[i] = ((halfRows << 18) / (side * i) );
		}
		int ax = TrigTable.cos(90);
		int ay = TrigTable.sin(90) ;
		leftEdge  = ((ax - ((ay * side) >> 10)) << 6);
		rightEdge = ((ax + ((ay * side) >> 10)) << 6);
		// A width under 2 makes halfRows 0, and this divides by zero.
		edgeStep  = (rightEdge - leftEdge) / halfRows;
	}

	public void setHorizonOffset(int offset) {
		// Call configure first; projectRow counts from mirrorRow.
		scrollBase = (rowCount >> 1) - offset + center;
		mirrorRow  = rowCount - scrollBase;
	}

	public void setClip(int topRow, int bottomRow) {
		// These arrays are static, so every renderer shares them, and each call replaces them.
		clipMin  = new short[halfRows];
		clipMax = new short[halfRows];
		int top    = topRow    < 0        ? 0        : topRow;
		int bottom = bottomRow >= rowCount ? rowCount - 1 : bottomRow;
		for (int i = 0; i < halfRows; i++) {
			clipMin[i]  = (short)top;
			clipMax[i] = (short)bottom;
		}
	}

	public int leftAngle, rightAngle, rightEdge, leftEdge;
	public int scrollBase, edgeStep;
	public static short[] clipMin, clipMax;
	/**
	 * Maps a height to a screen row
	 * @param row height
	 * @param startStep    scale table index
	 * @return screen row y
	 */
	public int projectRow(int row, int startStep) {
		// Scale entries are 16.16 fixed point; step 0 returns mirrorRow.
		row =  (row-viewHeight) * scaleTable[startStep] >> 16 ;
		return mirrorRow - row ;
	}

}
