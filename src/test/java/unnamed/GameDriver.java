package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import root.MyMidlet;

/**
 * Starts root.MyMidlet in MicroEmulator in-process, as the host starts it (record stores in files
 * under a new home folder), and drives it with the key codes the window sends.
 */
public class GameDriver {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;

	public static MyMidlet midlet;
	public static SharkGame game;
	/** When the first start was first seen in states 1, 2 and 10. */
	public static long logoSeen, titleSeen, menuSeen;

	/** The running game: started once, for every test in this JVM. */
	public static synchronized SharkGame game() throws Exception {
		if (game == null) {
			System.setProperty("java.awt.headless", "true");
			System.setProperty("user.home", Files.createTempDirectory("shark-home").toString());
			launch();
			logoSeen = waitFor(() -> SharkGame.state == 1, 2000);
			titleSeen = waitFor(() -> SharkGame.state == 2, 5000);
			menuSeen = waitFor(() -> SharkGame.state == 10, 8000);
		}
		return game;
	}

	static void launch() throws Exception {
		SharkGame.state = 0;
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "root.MyMidlet" });
		midlet = (MyMidlet) MIDletBridge.getCurrentMIDlet();
		game = midlet.gameCanvas;
	}

	/**
	 * Leaves with the right soft key at the root menu, then starts the application again as a new
	 * process would: the options it reads and the record stores it caches start empty.
	 */
	public static void restart() throws Exception {
		toRoot();
		press(RIGHT_SOFT);
		waitFor(() -> game.finished, 5000);
		((Hashtable) field(AppUtil.class, "recordStores").get(null)).clear();
		SharkGame.soundEnabled = 1;
		SharkGame.optionLevel = 4;
		SharkGame.selectedLevel = 0;
		SharkGame.unlockedLevels = 1;
		SharkGame.gameInProgress = 0;
		SharkGame.currentLevel = 0;
		launch();
		waitFor(() -> SharkGame.state == 10, 8000);
	}

	public static Field field(Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Waits until the condition holds and returns the time it was seen; fails after ms. */
	public static long waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		return System.currentTimeMillis();
	}

	public static void sleep(long ms) throws Exception {
		Thread.sleep(ms);
	}

	/** Presses and releases a key, once the game takes keys again. */
	public static void press(int key) throws Exception {
		hold(key, 150);
		sleep(100);
	}

	public static void hold(int key, long ms) throws Exception {
		waitFor(() -> game.keyLockUntil < System.currentTimeMillis(), 2000);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		sleep(ms);
		display.keyReleased(key);
	}

	/** Back to the root menu: resumes a pause, leaves play, a table or a submenu. */
	public static void toRoot() throws Exception {
		if (SharkGame.runState == 20) {
			if (SharkGame.state == 20) {
				press(POUND);
			} else {
				game.resumeGame();
			}
			waitFor(() -> SharkGame.runState == 10, 1000);
		}
		for (int i = 0; i < 10 && !(SharkGame.state == 10 && game.menu.historyDepth == 0); i++) {
			if (SharkGame.state == 15 && game.editRow != -1) {
				press('2');
				press(FIRE);
			} else {
				press(RIGHT_SOFT);
			}
		}
		assertTrue(SharkGame.state == 10 && game.menu.historyDepth == 0);
	}

	/** Moves down to the row showing item id, then selects it. */
	public static void open(int id) throws Exception {
		for (int i = 0; i < 8 && game.menu.rowItems[game.menu.rowCursor] != id; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** From the root menu: New Game > Begin New Game, answering Yes if it asks. */
	public static void beginNewGame() throws Exception {
		open(2);
		open(8);
		if (SharkGame.state == 10) {
			open(16);
		}
		waitFor(() -> SharkGame.state == 20, 3000);
		sleep(100);
	}

	/** Pauses play, puts the shark at (x, y) height z in a state, runs the change, then resumes. */
	public static void placeShark(int x, int y, int z, int state, Runnable change) throws Exception {
		press(POUND);
		game.player.setPosition(x, y, z, 90, game.player.speed, 0, state);
		change.run();
		press(POUND);
	}

	/** The same on the ground, running, at the centre of a tile. */
	public static void placeShark(int column, int row, Runnable change) throws Exception {
		int x = column * 32 + 16;
		int y = row * 32 + 16;
		placeShark(x, y, game.player.map.getHeight(x, y) + 3, 1, change);
	}

	/** The colour shown on the phone's screen at (x, y). */
	public static int screenPixel(int x, int y) throws Exception {
		Image screen = (Image) field(GameCanvas.class, "offscreenBuffer").get(game);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	/** Whether the colour shows anywhere in the box from (x1, y1) to (x2, y2). */
	public static boolean screenShows(int color, int x1, int y1, int x2, int y2) throws Exception {
		for (int y = y1; y <= y2; y++) {
			for (int x = x1; x <= x2; x++) {
				if (screenPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}

	/** The row the menu highlights. */
	public static int row() {
		return game.menu.rowItems[game.menu.rowCursor];
	}
}
