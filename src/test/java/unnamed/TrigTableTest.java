/*
 * Tests TrigTable's integer sine, cosine and tangent, scaled by 1024 over whole degrees, and its
 * atan2, where 90 points toward decreasing y.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrigTableTest {

	@BeforeClass
	public static void tables() {
		// One construction before all tests fills the tables the static methods read.
		new TrigTable();
	}

	@Test
	public void cosSinAndTanAreScaledBy1024ForAnyAngle() {
		assertEquals(1024, TrigTable.cos(0));
		assertEquals(1024, TrigTable.sin(90));
		assertEquals(-1024, TrigTable.sin(-90));
		// Angles wrap: 450 is 90, cosine 0; 390 is 30, sine 512; tan 33 is 0.649 times 1024, 665.
		assertEquals(0, TrigTable.cos(90 + 360));
		assertEquals(512, TrigTable.sin(390));
		assertEquals(665, TrigTable.tan(33));
	}

	@Test
	public void atan2PointsForwardAtDecreasingY() {
		assertEquals(90, TrigTable.atan2(0, -10));
		assertEquals(0, TrigTable.atan2(10, 0));
		assertEquals(180, TrigTable.atan2(-10, 0));
		assertEquals(270, TrigTable.atan2(0, 10));
		assertEquals(45, TrigTable.atan2(7, -7));
		assertEquals(225, TrigTable.atan2(-5, 5));
	}

	@Test
	public void atan2FindsEveryDirectionBackOnLargeDeltas() {
		for (int a = 0; a < 360; a++) {
			// Deltas of up to about two million must still come back within one degree; 359 allows
			// wrapping between 0 and 359.
			int dx = TrigTable.cos(a) * 1950;
			int dy = -TrigTable.sin(a) * 1950;
			int back = TrigTable.atan2(dx, dy);
			int off = Math.abs(back - a);
			assertTrue(a + " gave " + back, off <= 1 || off == 359);
		}
	}
}
