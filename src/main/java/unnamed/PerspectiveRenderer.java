package unnamed;

/**
 * 透视缩放渲染器
 *
 * 将一张图片（RenderBuffer）按透视效果渲染到屏幕上。
 */
public class PerspectiveRenderer {

	// ---- 图片参数 ----
	public int rowStep;              // 图片每行字节数

	public int spare, halfRows;
	public int   extraSlots;
	public int   altStep, rowCount;
	public int[] stepTable;
	public int segmentIndex, vanishY, gapA, gapB;
	public int tiltA, tiltB, focusX;
	public int padLeft, padRight, padTop, padBottom, padStep;

	public int maxZone, zoneCount;

	public int[] zones;
	public int   shift = 3;

	public int   baseLevel, gainScale, shadeScale;

	public int   center, mirrorRow;

	public byte[] shadeLevels;
	public int[]  shadeWeights;

	/** offs[i] = (H-1-i)*图片宽度，预计算 */
	public int[]      rowOffsets;
	/** scaleTable[step] = ((115343360/(tan(rightAngle)*step))<<6>>2)*gain>>4 */
	public int[]      scaleTable;

	public RenderBuffer source;

	public void configure(RenderBuffer ri, int leftDeg, int rightDeg, int centerOffset, int shiftValue, int[] pat, int level, int gain, int shade) {
		source   = ri;
		rowStep  = ri.width;  // 图片每行字节数
		rowCount = ri.height;   // 图片行数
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
		// 前段：全亮区域
		for (int i = 0; i < pat[0]; i++) {
			shadeLevels[i]  = 16;
			shadeWeights[i] = 0;
		}
		// 中间段：渐变区域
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
		// extraSlots must be set before configure is called.
		int steps = maxZone + extraSlots;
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
			rowOffsets[i] = (lastRow - i) * rowStep;  // 图片行偏移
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
		clipLeft  = new short[halfRows];
		clipRight = new short[halfRows];
		int top    = topRow    < 0        ? 0        : topRow;
		int bottom = bottomRow >= rowCount ? rowCount - 1 : bottomRow;
		for (int i = 0; i < halfRows; i++) {
			clipLeft[i]  = (short)top;
			clipRight[i] = (short)bottom;
		}
	}

	public int leftAngle, rightAngle, rightEdge, leftEdge;
	public int scrollBase, edgeStep;
	public static short[] clipLeft, clipRight;
	/**
	 * 将坐标映射到屏幕行
	 * @param row 坐标
	 * @param startStep    缩放表下标
	 * @return 屏幕行 Y 坐标
	 */
	public int projectRow(int row, int startStep) {
		// Scale entries are 16.16 fixed point; step 0 returns mirrorRow.
		row =  (row-focusX) * scaleTable[startStep] >> 16 ;
		return mirrorRow - row ;
	}

}
