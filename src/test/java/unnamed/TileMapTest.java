/*
 * Checks TileMap loading and getHeight, which gives the ground in pixels at a pixel position, or
 * -1 on empty tiles and off the map. A second test loads all nine levels and walks up from each
 * start to its finish row.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class TileMapTest {

	@Test
	public void getHeightGivesTheGroundInPixelsOrMinusOneWhereThereIsNone() throws Exception {
		game();
		// The tile size 32 yields tileShift 5 and tileMask 31, for turning pixels into tiles.
		TileMap map = new TileMap("/0.lev", "/t2.jpg", 32, 1, 16, 4);
		assertEquals(16, map.width);
		assertEquals(32, map.height);
		assertEquals(5, map.tileShift);
		assertEquals(31, map.tileMask);
		assertEquals(16, map.getHeight(7 * 32 + 16, 26 * 32 + 16));
		assertEquals(48, map.getHeight(9 * 32 + 3, 10 * 32 + 30));
		assertEquals(-1, map.getHeight(4 * 32 + 16, 20 * 32));
		// x -1, x 16*32 (the width in pixels) and y 32*32 (the height) all fall off the map.
		assertEquals(-1, map.getHeight(-1, 20 * 32));
		assertEquals(-1, map.getHeight(16 * 32, 20 * 32));
		assertEquals(-1, map.getHeight(7 * 32, 32 * 32));
		// the hurt tile's texture is the fifth of the sheet
		int hurt = map.textures[4][16 * 32 + 16];
		assertTrue((hurt >> 16 & 0xFF) > 0xC0 && (hurt >> 8 & 0xFF) < 0x40);
	}

	@Test
	public void everyLevelHasGroundFromTheStartToTheFinishRow() throws Exception {
		game();
		toRoot();
		game.pauseGame();
		for (int level = 0; level < 9; level++) {
			game.loadMap(level, 3, 0);
			FreddyAnimation p = game.player;
			assertEquals(level, p.levelIndex);
			assertTrue(p.mapCols < p.startY >> 5);
			// mapCols acts as the finish row: every tile from the start up to it has ground, and
			// the finish tile is id 4.
			for (int y = p.startY; y >> 5 >= p.mapCols; y -= 32) {
				assertTrue(p.map.getHeight(p.startX, y) > 0);
			}
			assertEquals(4, p.map.tiles[(p.startX >> 5) + p.map.width * p.mapCols]);
		}
		toRoot();
	}
}
