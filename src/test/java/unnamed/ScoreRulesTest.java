/*
 * Tests the high-score table against the shared game from GameDriver, returned to the root menu
 * and paused: sorted insertion, the stored record, and keypad name entry. Each test snapshots the
 * scores and names first, and tableBack puts them back, saves them and resets the edit row, so the
 * stored record ends as it began.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The score table and name entry, called while the game loop is paused at the menu. */
public class ScoreRulesTest {
	short[] scores;
	String[] names;

	@Before
	public void pausedAtTheMenu() throws Exception {
		game();
		toRoot();
		game.pauseGame();
		// Clones are needed because the tests write straight into game.scores and game.names.
		scores = game.scores.clone();
		names = game.names.clone();
	}

	@After
	public void tableBack() throws Exception {
		game.scores = scores;
		game.names = names;
		// Saving the restored table overwrites the record the load test leaves broken.
		game.saveScores();
		game.editRow = -1;
		toRoot();
	}

	/**
	 * Fills all five rows, naming each "N" plus its score, so a name shows where its row moved; it
	 * needs at least five values.
	 */
	void table(int... values) {
		for (int i = 0; i < 5; i++) {
			game.scores[i] = (short) values[i];
			game.names[i] = "N" + values[i];
		}
	}

	@Test
	public void insertScoreKeepsTheTableSortedWithTiesBelow() {
		table(50, 40, 30, 20, 10);
		// 35 goes below 40 at index 2, pushing 30 and 20 down and dropping 10, so N30 ends at
		// index 3.
		assertEquals(2, game.insertScore(35));
		assertArrayEquals(new short[] { 50, 40, 35, 30, 20 }, game.scores);
		assertEquals("N30", game.names[3]);
		// A tie goes below the equal score, index 4 here, evicting 20; 5 is under every row, so it
		// returns -1 and leaves the table as is.
		assertEquals(4, game.insertScore(30));
		assertEquals(-1, game.insertScore(5));
		assertArrayEquals(new short[] { 50, 40, 35, 30, 30 }, game.scores);
	}

	@Test
	public void theScoreRecordLoadsBackAndABadOneClearsTheTable() {
		table(900, 500, 70, 0, 0);
		game.names[0] = "BOB";
		game.saveScores();
		game.clearScores();
		game.loadScores();
		assertArrayEquals(new short[] { 900, 500, 70, 0, 0 }, game.scores);
		assertEquals("BOB", game.names[0]);
		assertEquals("N500", game.names[1]);

		// After this three-byte "HiB" record, loadScores zeroes every score and empties the names.
		AppUtil.writeRecord("HiB", new byte[] { 0, 10, 9 });
		game.loadScores();
		assertArrayEquals(new short[5], game.scores);
		assertEquals("", game.names[0]);
	}

	/**
	 * Clearing keyConsumed makes handleNameKey treat the held key as a new press.
	 */
	void key(int key) {
		game.heldKey = key;
		game.keyConsumed = false;
		game.handleNameKey(50);
	}

	@Test
	public void anotherKeyCommitsDeleteDropsTheLastLetterAndNamesStopAtEight() {
		game.editRow = 4;
		game.resetNameEntry();
		// '2' then '3' gives A then D; each new key commits the previous letter, and '0' adds a
		// space, giving "AD ".
		key('2');
		key('3');
		key('0');
		assertEquals("AD ", game.names[4]);
		key(-7);
		assertEquals("AD", game.names[4]);
		key(-7);
		assertEquals("A", game.names[4]);
		// From "A", twelve alternating keys would give thirteen letters, but the name stops at
		// eight.
		for (int i = 0; i < 12; i++) {
			key('2' + i % 2);
		}
		assertEquals("AADADADA", game.names[4]);
	}
}
