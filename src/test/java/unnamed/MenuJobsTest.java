/*
 * Plays the start-up and the menu screens through key presses, then checks the menu rows, the
 * options, the score table and screen pixels. Each test starts at the root menu with no submenu
 * open.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 12, 14 and 15: the start and the menu screens, played through the keys. */
public class MenuJobsTest {

	@Before
	public void atTheRootMenu() throws Exception {
		game();
		toRoot();
	}

	@Test
	public void startShowsTheLogoThenTheTitleThenTheMainMenu() throws Exception {
		// Timed from the first start: the logo shows at least 1.4 s before the title, and the
		// title about 3 s before the menu.
		assertTrue(titleSeen - logoSeen >= 1400);
		assertTrue(menuSeen - titleSeen >= 2950);
		assertSame(game, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
		assertNotNull(game.player.frames);
		// The root menu lists items 1 to 6, with Continue as item 1.
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, game.menu.rowItems);
	}

	@Test
	public void upAndDownSkipContinueWithoutAGameAndTheRightSoftKeyGoesBack() throws Exception {
		SharkGame.gameInProgress = 0;
		open(4);
		press(RIGHT_SOFT);
		// With no game in progress, Continue is disabled with state -1, so UP from item 2 wraps to
		// item 6, and DOWN from 6 goes back to 2, skipping it.
		assertEquals(-1, game.menu.items[1].state);
		assertEquals(4, row());
		press(UP);
		press(UP);
		assertEquals(2, row());
		press(UP);
		assertEquals(6, row());
		press(DOWN);
		assertEquals(2, row());
		open(4);
		// Opening Options pushes one history level and shows rows 11 to 13. The right soft key
		// pops it and leaves the cursor on Options.
		assertEquals(1, game.menu.historyDepth);
		assertArrayEquals(new int[] { 11, 12, 13 }, game.menu.rowItems);
		press(RIGHT_SOFT);
		assertEquals(0, game.menu.historyDepth);
		assertEquals(4, row());
	}

	@Test
	public void hiScoresShowsTheBestScoresWithNames() throws Exception {
		game.clearScores();
		game.insertScore(120);
		game.names[0] = "ANNA";
		open(3);
		assertEquals(15, SharkGame.state);
		assertEquals(-1, game.editRow);
		// 120 ends with the glyph '0' right-aligned at x 156, and the name is written in its row
		waitFor(() -> screenPixel(150, 80) == 0x101010, 1000);
		waitFor(() -> screenShows(0x222233, 40, 73, 80, 88), 1000);
		press(RIGHT_SOFT);
		assertEquals(10, SharkGame.state);
	}

	@Test
	public void optionsSetTheSoundTheVolumeAndClearTheScores() throws Exception {
		int sound = SharkGame.soundEnabled;
		open(4);
		open(11);
		// Selecting Sound flips soundEnabled between 0 and 1 and relabels the row.
		assertEquals(1 - sound, SharkGame.soundEnabled);
		assertEquals("Sound: " + (sound == 0 ? "on" : "off"), game.menu.items[11].wrappedLines[0][0]);
		press(FIRE);
		assertEquals(sound, SharkGame.soundEnabled);

		SharkGame.optionLevel = 4;
		press(DOWN);
		press(LEFT);
		// LEFT lowers the step by one, and the player volume follows at 20 per step: step 3 gives
		// 60, step 5 gives 100.
		assertEquals(3, SharkGame.optionLevel);
		assertEquals(60, game.sound.volume);
		press(RIGHT);
		press(RIGHT);
		assertEquals(5, SharkGame.optionLevel);
		assertEquals(100, game.sound.volume);

		game.insertScore(300);
		open(13);
		// Under item 13, item 18 keeps the table, while item 19 clears it and returns to the
		// Options rows.
		open(18);
		assertEquals(300, game.scores[0]);
		open(13);
		open(19);
		assertArrayEquals(new int[] { 11, 12, 13 }, game.menu.rowItems);
		assertEquals(0, game.scores[0]);
	}

	@Test
	public void helpShowsTheKeysObjectsAndPlatformsAndAboutScrolls() throws Exception {
		open(5);
		open(20);
		assertArrayEquals(new int[] { 23 }, game.menu.rowItems);
		assertTrue(game.menu.items[23].label.contains("FIRE(5) - Jump"));
		press(RIGHT_SOFT);
		open(21);
		assertArrayEquals(LevelNames.objectNames, game.menu.items[24].lines);
		// one icon of items.png beside each line: the coin first, less time last
		waitFor(() -> screenPixel(140, 75) == 0xFFD000, 1000);
		waitFor(() -> screenPixel(140, 183) == 0xC04040, 1000);
		press(RIGHT_SOFT);
		open(22);
		assertArrayEquals(LevelNames.platformNames, game.menu.items[25].lines);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);

		open(6);
		assertArrayEquals(new int[] { 29 }, game.menu.rowItems);
		press(DOWN);
		// About is one tall item: DOWN scrolls its text by raising itemCursor, and UP scrolls
		// back.
		int scrolled = game.menu.itemCursor;
		assertTrue(scrolled > 0);
		press(UP);
		assertTrue(game.menu.itemCursor < scrolled);
	}
}
