package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 13 and 16, and the exit of job 2: a game left in the menu, Continue, then the right soft
 * key at the root closes the application and it is started again, twice.
 */
public class PersistenceJobsTest {
	static int savedX, savedY;
	static boolean continuedInMemory, stoppedAfterExit;

	@BeforeClass
	public static void playThenCloseAndStartAgain() throws Exception {
		game();
		toRoot();
		SharkGame.unlockedLevels = 4;
		SharkGame.selectedLevel = 3;
		beginNewGame();
		placeShark(7, 20, () -> {
			game.player.lives = 2;
			game.player.score = 40;
		});
		press(RIGHT_SOFT);
		open(1);
		continuedInMemory = SharkGame.state == 20 && game.player.score == 40;
		press(POUND);
		savedX = game.player.posX;
		savedY = game.player.posY;
		press(RIGHT_SOFT);

		SharkGame.soundEnabled = 0;
		SharkGame.optionLevel = 2;
		game.clearScores();
		game.insertScore(250);
		game.names[0] = "ZED";
		SharkGame oldGame = game;
		restart();
		stoppedAfterExit = oldGame.finished && oldGame != game;
		// Started and left again without loading a map: the saved game must stay as it was.
		restart();
	}

	@AfterClass
	public static void defaults() {
		SharkGame.soundEnabled = 1;
		SharkGame.optionLevel = 4;
		SharkGame.unlockedLevels = 1;
		SharkGame.selectedLevel = 0;
	}

	@Test
	public void optionsScoresAndTheGameSurviveARestart() throws Exception {
		assertTrue(stoppedAfterExit);
		assertEquals(0, SharkGame.soundEnabled);
		assertEquals(2, SharkGame.optionLevel);
		assertEquals(4, SharkGame.unlockedLevels);
		assertEquals(3, SharkGame.selectedLevel);
		assertEquals(1, SharkGame.gameInProgress);
		assertEquals(250, game.scores[0]);
		assertEquals("ZED", game.names[0]);
		assertNotNull(AppUtil.readRecord("SaveB"));
	}

	@Test
	public void continueResumesTheGameInMemoryAndTheSavedOneAfterARestart() throws Exception {
		assertTrue(continuedInMemory);
		assertEquals(1, game.menu.items[1].state);
		assertEquals(1, row());
		press(FIRE);
		waitFor(() -> SharkGame.state == 20, 3000);
		assertEquals(3, game.player.levelIndex);
		assertEquals(2, game.player.lives);
		assertEquals(40, game.player.score);
		assertEquals(savedX, game.player.posX);
		assertEquals(savedY, game.player.posY);
		toRoot();
	}
}
