package unnamed;

/**
 * Integer trigonometry in whole degrees. cos, sin and tan are scaled by 1024 and take any angle.
 * The constructor builds the table once while the game loads; nothing may be called before.
 */
public class TrigTable {
	/** sin of 0..359 degrees times 1024 */
	public static int[] sinTable;

	public TrigTable() {
		sinTable = new int[360];
		for (int a = 0; a < 360; a++) {
			sinTable[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 1024 + 0.5);
		}
	}

	public static int sin(int angle) {
		angle %= 360;
		if (angle < 0) angle += 360;
		return sinTable[angle];
	}

	public static int cos(int angle) {
		return sin(angle + 90);
	}

	/**
	 * Divides by cos, so 90 and 270 throw.
	 */
	public static int tan(int angle) {
		return (sin(angle) << 10) / cos(angle);
	}

	/**
	 * Direction of the vector (dx, dy) as 0..359 in the game's axes, where y grows backwards: 90
	 * is forward (dy < 0), 0 is right. cos of the result has the sign of dx and sin that of -dy.
	 * The ratio of the smaller to the larger side is taken times 1024, so each side may be up to
	 * about 2,000,000.
	 */
	public static int atan2(int dx, int dy) {
		int x = dx < 0 ? -dx : dx;
		int y = dy < 0 ? -dy : dy;
		int angle;
		if (x >= y) {
			angle = (x == 0) ? 0 : arctan((y << 10) / x);
		} else {
			angle = 90 - arctan((x << 10) / y);
		}
		if (dx < 0) angle = 180 - angle;
		if (dy > 0) angle = 360 - angle;
		return angle % 360;
	}

	/**
	 * The angle 0..45 whose tan is nearest to ratio (0..1024).
	 */
	private static int arctan(int ratio) {
		int angle = 0;
		while (angle < 45 && tan(angle) + tan(angle + 1) < ratio << 1) {
			angle++;
		}
		return angle;
	}
}
