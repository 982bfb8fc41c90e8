/*
 * Plays whole games through key presses on the shared game and checks the player, the render
 * buffer, the screen and the saved records. Tests jump the shark to chosen tiles with placeShark
 * and set lives, the timer or the score there to reach an ending quickly. Each test starts on
 * level 1 with sound on and ends with one level unlocked.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3 to 11 and 17: a game played through the keys, from the menu to the end. */
public class PlayJobsTest {
	FreddyAnimation p;

	@Before
	public void atTheRootMenuOnLevel1() throws Exception {
		game();
		toRoot();
		SharkGame.selectedLevel = 0;
		SharkGame.soundEnabled = 1;
		p = game.player;
	}

	@After
	public void backToTheMenu() throws Exception {
		SharkGame.unlockedLevels = 1;
		SharkGame.selectedLevel = 0;
		toRoot();
	}

	@Test
	public void beginNewGameStartsTheFirstMapAndAsksWhileAGameIsOn() throws Exception {
		beginNewGame();
		assertEquals(0, p.levelIndex);
		// A new game starts on the first map with three lives and no score.
		assertEquals(3, p.lives);
		assertEquals(0, p.score);
		p.score = 77;
		press(RIGHT_SOFT);
		open(2);
		open(8);
		// While a game is on, Begin New Game asks first: item 15 goes back and keeps the old
		// score, and item 16 starts over.
		assertArrayEquals(new int[] { 14, 15, 16 }, game.menu.rowItems);
		open(15);
		assertArrayEquals(new int[] { 8, 9, 10 }, game.menu.rowItems);
		assertEquals(77, p.score);
		open(8);
		open(16);
		waitFor(() -> SharkGame.state == 20, 3000);
		assertEquals(0, p.score);
		assertEquals(3, p.lives);
	}

	@Test
	public void firstMapCyclesTheUnlockedLevels() throws Exception {
		SharkGame.unlockedLevels = 3;
		open(2);
		assertEquals("First map: Level 1", game.menu.items[9].wrappedLines[0][0]);
		assertTrue(game.menu.items[10].label.endsWith("You have 3/9 unlocked levels"));
		// With three levels unlocked, selecting item 9 steps the first map. From Level 2, RIGHT
		// twice wraps past Level 3 back to index 0.
		open(9);
		assertEquals("First map: Level 2", game.menu.items[9].wrappedLines[0][0]);
		press(RIGHT);
		press(RIGHT);
		assertEquals(0, SharkGame.selectedLevel);
		press(LEFT);
		assertEquals("First map: Level 3", game.menu.items[9].wrappedLines[0][0]);
		press(UP);
		press(FIRE);
		if (SharkGame.state == 10) {
			open(16);
		}
		waitFor(() -> SharkGame.state == 20, 3000);
		assertEquals(2, p.levelIndex);
	}

	@Test
	public void playDrawsTheTerrainAndTheSharkAndTakesTheKeys() throws Exception {
		beginNewGame();
		press(POUND);
		RenderBuffer buffer = game.renderBuffer;
		// The buffer is 176 pixels wide. Depth 127 means nothing was drawn high up in the middle,
		// while the bottom rows hold something nearer.
		assertEquals(127, buffer.alphas[20 * 176 + 88]);
		assertTrue(buffer.alphas[215 * 176 + 10] < 127);
		assertEquals(0xFF4060C0, buffer.pixels[188 * 176 + 88]);
		// the HUD over it, the sky of level 1 (sky4.jpg) behind
		waitFor(() -> screenPixel(14, 30) == 0xFFD000, 1000);
		int sky = screenPixel(150, 60);
		assertTrue(Integer.toHexString(sky), Math.abs((sky >> 16) - 0x30) < 6 && Math.abs((sky & 0xFF) - 0x50) < 6);
		press(POUND);
		// the sky pans with the camera's distance from the middle of the 512-pixel map
		int[] skyX = { -1000 };
		// The replacement records the offset the sky is given; screenX is 16.16 fixed point, so >>
		// 16 gives pixels.
		game.sky = new SkyBackground("/sky4.jpg") {
			public void draw(Graphics g, int dx, int dy) {
				skyX[0] = dx;
				super.draw(g, dx, dy);
			}
		};
		waitFor(() -> skyX[0] == (p.screenX >> 16) - 256, 1000);

		waitFor(() -> FreddyAnimation.animState == 1, 3000);
		hold(UP, 500);
		assertEquals(p.maxSpeed, p.speed);
		hold(DOWN, 500);
		assertEquals(p.minSpeed, p.speed);
		int x = p.posX;
		hold(LEFT, 300);
		assertTrue(p.posX < x);
		int z = p.posZ;
		press(FIRE);
		// posZ is also 16.16 fixed point, so 8 << 16 waits for the jump to rise 8 pixels.
		waitFor(() -> p.posZ > z + (8 << 16), 1000);
		int timer = p.timer;
		sleep(200);
		assertTrue(p.timer < timer);
		press(RIGHT_SOFT);
		assertEquals(10, SharkGame.state);
	}

	@Test
	public void collectiblesAreCountedOnTheHud() throws Exception {
		beginNewGame();
		// the level starts before a coin and a gem
		waitFor(() -> p.coins == 1 && p.gems == 1, 3000);
		waitFor(() -> screenPixel(28, 30) == 0x202020, 1000);
		waitFor(() -> screenPixel(28, 60) == 0x202020, 1000);
		// Tile (7, 19) holds an extra life, tile (7, 15) more time and tile (9, 14) less time,
		// each worth more than 2 seconds.
		placeShark(7, 19, () -> { });
		waitFor(() -> p.lives == 4, 2000);
		int timer = p.timer;
		placeShark(7, 15, () -> { });
		waitFor(() -> p.timer > timer + 2000, 2000);
		int more = p.timer;
		placeShark(9, 14, () -> { });
		waitFor(() -> p.timer < more - 2000, 2000);
	}

	@Test
	public void pathFollowersWalkAndHitOrBounceTheShark() throws Exception {
		beginNewGame();
		PathFollower walker = p.objects[0];
		int x = walker.posX;
		waitFor(() -> walker.posX != x, 2000);

		// Landing on a walker from 35 above, in state 3, bounces the shark more than 5 pixels
		// higher.
		int height = walker.posZ + 35;
		placeShark(walker.posX, walker.posY, height, 3, () -> { });
		waitFor(() -> p.posZ > (height + 5) << 16, 1000);

		// Meeting the walker on the ground hurts: animation state 8, walker state 2 and one life
		// lost. Then the shark restarts at startY and the walker returns to state 1.
		placeShark(walker.posX, walker.posY + 8, p.map.getHeight(walker.posX, walker.posY) + 3, 1, () -> { });
		waitFor(() -> FreddyAnimation.animState == 8, 1000);
		assertEquals(2, walker.state);
		waitFor(() -> p.lives == 2, 5000);
		assertEquals(1, walker.state);
		assertEquals(p.startY, p.posY >> 16);
	}

	@Test
	public void poundPausesAndResumesAndSoDoHidingAndPauseApp() throws Exception {
		beginNewGame();
		press(POUND);
		assertEquals(20, SharkGame.runState);
		int timer = p.timer;
		sleep(300);
		// While play is paused, the timer holds and the pause screen shows colour 0xCCFF99.
		assertEquals(timer, p.timer);
		waitFor(() -> screenShows(0xCCFF99, 20, 60, 40, 120), 1000);
		press(POUND);
		assertEquals(10, SharkGame.runState);
		waitFor(() -> p.timer < timer, 2000);

		// Showing another screen pauses play just as # does, and so does pauseApp.
		Display.getDisplay(midlet).setCurrent(new Form("other"));
		waitFor(() -> SharkGame.runState == 20, 2000);
		Display.getDisplay(midlet).setCurrent(game);
		press(POUND);
		assertEquals(10, SharkGame.runState);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(20, SharkGame.runState);
		press(POUND);
		press(RIGHT_SOFT);
		// paused in the menu, as the window does when it is minimised: '#' continues there too
		MIDletBridge.getMIDletAccess().pauseApp();
		press(POUND);
		waitFor(() -> SharkGame.runState == 10, 1000);
		press(DOWN);
		assertEquals(2, row());
	}

	@Test
	public void levelCompleteCountsTheRewardsUnlocksAndGoesOn() throws Exception {
		beginNewGame();
		// Tile (7, 5) ends the level. The tally pays 10 a coin, 50 a gem and 2 a second left: with
		// about 10 s left, 30 + 50 + 2 × 10 = 100.
		placeShark(7, 5, () -> {
			p.coins = 3;
			p.gems = 1;
			p.timer = 10500;
		});
		waitFor(() -> p.completed, 2000);
		int seconds = p.timer / 1000;
		assertEquals(2, SharkGame.unlockedLevels);
		// Finishing unlocks the next level at once and stores the count in byte 6 of record OpB.
		assertEquals(2, AppUtil.readRecord("OpB")[6]);
		waitFor(() -> p.tallyDone, 6000);
		assertEquals(30 + 50 + 2 * seconds, p.score);
		int score = p.score;
		press(FIRE);
		waitFor(() -> p.levelIndex == 1 && !p.completed, 3000);
		assertEquals(3, p.lives);
		assertEquals(score, p.score);

		placeShark(7, 5, () -> p.timer = 1000);
		waitFor(() -> p.tallyDone, 4000);
		assertEquals(3, SharkGame.unlockedLevels);
		press(RIGHT_SOFT);
		assertEquals(10, SharkGame.state);
	}

	/** A new game on an empty table, whose last life runs out of time with the score. */
	void loseTheLastLifeWith(int score) throws Exception {
		game.clearScores();
		beginNewGame();
		placeShark(7, 20, () -> {
			// No lives are left and 0.1 s is on the clock, so time runs out almost at once and the
			// game ends.
			p.lives = 0;
			p.timer = 100;
			p.score = score;
		});
		waitFor(() -> p.ended, 2000);
		sleep(100);
	}

	@Test
	public void gameOverAndVictoryShowTheEndScreenThenNameEntryOrTheTable() throws Exception {
		loseTheLastLifeWith(900);
		assertEquals("Game Over", p.messageLines[0]);
		// Game over drops the saved-game flag. FIRE then opens the table with row 0 taking the
		// name, since 900 tops an empty table.
		assertEquals(0, SharkGame.gameInProgress);
		press(FIRE);
		assertEquals(15, SharkGame.state);
		assertEquals(0, game.editRow);
		assertEquals(900, game.scores[0]);
		toRoot();

		for (int i = 0; i < 5; i++) {
			game.insertScore(1000);
		}
		// Finishing level 9, the last of the nine, shows the congratulations. With five scores of
		// 1000 ahead of it, this score gets no name row.
		SharkGame.unlockedLevels = 9;
		SharkGame.selectedLevel = 8;
		beginNewGame();
		placeShark(7, 5, () -> p.timer = 1000);
		waitFor(() -> p.tallyDone, 4000);
		press(FIRE);
		assertTrue(p.ended);
		assertTrue(p.messageLines[0].trim().startsWith("Congratulations."));
		press(FIRE);
		assertEquals(15, SharkGame.state);
		assertEquals(-1, game.editRow);
	}

	@Test
	public void nameEntryTypesWithMultiTapAndSavesTheTable() throws Exception {
		loseTheLastLifeWith(640);
		press(FIRE);
		// Multi-tap: two presses of 2 give B, and after a 1.1 s pause the next key starts a new
		// letter. The right soft key deletes the last letter, and 5 gives J.
		press('2');
		press('2');
		assertEquals("B", game.names[0]);
		sleep(1100);
		press('3');
		assertEquals("BD", game.names[0]);
		press(RIGHT_SOFT);
		assertEquals("B", game.names[0]);
		press('5');
		press(FIRE);
		assertEquals(10, SharkGame.state);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(AppUtil.readRecord("HiB")));
		// The first entry of HiB is the score as a short, then the name's length and its letters,
		// one byte each.
		assertEquals(640, record.readShort());
		assertEquals(2, record.readByte());
		assertEquals('B', record.readByte());
		assertEquals('J', record.readByte());
	}

	@Test
	public void musicPlaysInPlayWithSoundOnAndStopsWhenPlayStops() throws Exception {
		beginNewGame();
		// Music volume is 20 per step. Pausing or leaving play stops the player and resuming
		// starts it, but Continue with sound off leaves it stopped.
		assertEquals(SharkGame.optionLevel * 20, game.sound.volume);
		assertEquals(Player.STARTED, game.sound.player.getState());
		press(POUND);
		assertEquals(Player.PREFETCHED, game.sound.player.getState());
		press(POUND);
		assertEquals(Player.STARTED, game.sound.player.getState());
		press(RIGHT_SOFT);
		assertEquals(Player.PREFETCHED, game.sound.player.getState());
		SharkGame.soundEnabled = 0;
		open(1);
		assertEquals(20, SharkGame.state);
		assertEquals(Player.PREFETCHED, game.sound.player.getState());
	}
}
