/*
 * Checks the menu's data-string parsing, its choice wrapping and its text wrapping directly on
 * TextItem and AppUtil, without pressing keys. The setup only makes sure the shared game is
 * running.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import org.junit.Before;
import org.junit.Test;

/** The menu's data string, its choices and the text wrapping. */
public class MenuDataRulesTest {

	@Before
	public void host() throws Exception {
		game();
	}

	@Test
	public void itemsReadTheirFieldsInOrder() {
		// Fields come in order: id 12, type 2 and the label, then, for a choice, a mode, an empty
		// field, the option count 6 and the six option texts.
		TextItem volume = new TextItem("12;2;Volume:;1;;6;0;1;2;3;4;5", null);
		assertEquals(12, volume.id);
		assertEquals(2, volume.type);
		assertEquals("Volume:", volume.text);
		assertEquals(1, volume.choiceData.mode);
		assertEquals(6, volume.choiceData.count);
		assertEquals("5", volume.choiceData.options[5]);
		// Type 0 reads flags 1, then a count of 3 and that many item ids.
		TextItem newGame = new TextItem("2;0;New Game;1;3;8;9;10", null);
		assertEquals(1, newGame.intData.flags);
		assertArrayEquals(new int[] { 8, 9, 10 }, newGame.intData.values);
		TextItem page = new TextItem("23;3;;1", null);
		assertNull(page.text);
		assertFalse(page.wrapped);
		TextItem blank = new TextItem("35;1;;", null);
		blank.layout(132, Config.font);
		assertArrayEquals(new String[] { "" }, blank.wrappedLines[0]);
		// Spaces around each field are trimmed before numbers and text are read.
		TextItem spaced = new TextItem("12; 2; Volume: ; 1 ;;6;0;1;2;3;4;5", null);
		assertEquals(2, spaced.type);
		assertEquals("Volume:", spaced.text);
		assertEquals(1, spaced.choiceData.mode);
		assertTrue(new TextItem("24;11; ;", null).wrapped);
	}

	@Test
	public void choicesWrapBothWays() {
		TextItem.ChoiceList volume = new TextItem("12;2;Volume:;1;;6;0;1;2;3;4;5", null).choiceData;
		// Results stay within options 0..5, wrapping past either end.
		assertEquals(5, volume.adjust(0, -1));
		assertEquals(0, volume.adjust(0, 1));
		assertEquals(5, volume.adjust(1, -1));
		assertEquals(1, volume.adjust(1, 7));
	}

	@Test
	public void textWrapsAtNewlinesAndAtTheWidth() {
		assertArrayEquals(new String[] { "UP(2) - Accelerate", "DOWN(8) - Slow down" },
			TextItem.wrapText("UP(2) - Accelerate\nDOWN(8) - Slow down", 132, Config.font));
		assertArrayEquals(new String[] { "Game Over" }, TextItem.wrapText("Game Over\n", 132, Config.font));
		String text = "You will lose the old game. Do you want to continue?";
		// At 80 pixels the sentence must break. Each trimmed line fits the width, and the lines
		// rejoin with single spaces into the original text.
		String[] lines = TextItem.wrapText(text, 80, Config.font);
		assertTrue(lines.length > 1);
		String joined = "";
		for (int i = 0; i < lines.length; i++) {
			assertTrue(Config.font.stringWidth(lines[i].trim()) <= 80);
			joined += " " + lines[i].trim();
		}
		assertEquals(text, joined.trim());
	}

	@Test
	public void splitKeepsTheLastLineOfEachPiece() {
		// Each comma piece keeps only its text after the last newline, without the leading space,
		// so "b\nc" gives "c". An empty input still gives one empty piece, and null parses to -1.
		assertArrayEquals(new String[] { "a", "c", "d" }, AppUtil.split("a,b\nc, d", ','));
		assertArrayEquals(new String[] { "" }, AppUtil.split("", ','));
		assertEquals(-1, AppUtil.parseIntSafe(null));
	}
}
