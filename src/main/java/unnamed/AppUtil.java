/*
 * Static helpers for a MIDlet: screen switching through a stored Display, label drawing, error
 * reporting, single-record storage per record-store name, and string splitting. init must run
 * before show, showMessage or showScreen, because they use the stored display and midlet. After
 * reportError has shown its message, errorShown stays true and every later show call leaves the
 * error form on screen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import root.MyMidlet;

public class AppUtil {
	private static Display display;
	private static MyMidlet midlet;
	private static final Random random = new Random(System.currentTimeMillis());
	private static boolean errorShown = false;
	/**
	 * Open RecordStore objects keyed by store name. readRecord and writeRecord open each name
	 * once, with create set, and then reuse it; nothing here closes them.
	 */
	private static Hashtable recordStores = new Hashtable();

	public static int randomInt(int bound) {
		if (bound == 0) return 0;
		// The left shift followed by an unsigned right shift clears the sign bit, so for a
		// positive bound the result lies in 0..bound-1; for example -1 becomes Integer.MAX_VALUE
		// before the modulo. A bound of 0 returns 0 instead of dividing by zero.
		return ((random.nextInt() << 1) >>> 1) % bound;
	}

	public static void show(Displayable displayable) {
		// Skipped once an error has been shown, so the error form is not replaced.
		if (!errorShown) {
			display.setCurrent(displayable);
		}
	}

	public static void showMessage(String message, String title) {
		Form form = new Form(title);
		form.append(message);
		show(form);
	}

	public static void showScreen(Screen screen) {
		// Routes the screen's commands to the midlet, which therefore has to be a CommandListener.
		screen.setCommandListener(midlet);
		show(screen);
	}

	public static void drawLabel(Graphics graphics, String text, int x, int y, int textColor, int bgType, int bgColor) {
		Font font = graphics.getFont();
		int textWidth = font.stringWidth(text);
		// The background is 6 px wider than the text and centred on x, and its top is 2 px above
		// y, where the text top is anchored. bgType 1 fills a rounded rectangle, 2 fills a plain
		// one, and any other value draws the text only.
		int width = textWidth + 6;
		int height = graphics.getFont().getHeight();

		graphics.setColor(bgColor);

		switch (bgType) {
			case 1:
				graphics.fillRoundRect(x - width / 2, y - 2, width, height, 10, 6);
				break;
			case 2:
				graphics.fillRect(x - width / 2, y - 2, width, height);
				break;
		}

		graphics.setColor(textColor);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public static void reportError(Exception exception, String context) {
		exception.printStackTrace();
		String message = "Nieoczekiwany blad: " + exception.toString() + " <" + context + ">";
		System.out.println(message);
		// The message is shown before errorShown is set; in the reverse order show would suppress
		// it.
		showMessage(message, "OPIS BLEDU");
		errorShown = true;
	}

	public static void init(MyMidlet midlet, Display display) {
		AppUtil.display = display;
		AppUtil.midlet = midlet;
	}

	public static final byte[] readRecord(String recordName) {
		try {
			Object store = recordStores.get(recordName);
			if (store == null) {
				store = RecordStore.openRecordStore(recordName, true);
				recordStores.put(recordName, store);
			}
			// Each store holds one record, with ID 1. Any exception, including a new store that
			// has no record yet, yields null.
			return ((RecordStore)store).getRecord(1);
		} catch (Exception exception) {
			return null;
		}
	}

	public static final void writeRecord(String recordName, byte[] data) {
		// data must be non-null; its whole length is written.
		writeRecord(recordName, data, data.length);
	}

	public static final void writeRecord(String recordName, byte[] data, int length) {
		try {
			Object store = recordStores.get(recordName);

			if (store == null) {
				store = RecordStore.openRecordStore(recordName, true);
				recordStores.put(recordName, store);
			}

			RecordStore recordStore = (RecordStore)store;

			try {
				// Overwrites record 1. If it does not exist yet, addRecord creates it, and in a
				// fresh store that first record receives ID 1.
				recordStore.setRecord(1, data, 0, length);
			} catch (InvalidRecordIDException invalidRecordIDException) {
				recordStore.addRecord(data, 0, length);
			}
		} catch (RecordStoreFullException fullException) {
			reportError(fullException, "The storage memory is full. You must free memory and run application again. ");
		} catch (Exception exception) {
			reportError(exception, "writeBytesToRMS name=" + recordName + " " + length);
		}
	}

	/**
	 * The first pass counts delimiters plus one, so "a,b," gives three pieces with the last one
	 * empty. The second pass fills them, and each piece is cut down by lastLine.
	 */
	public static String[] split(String text, char delimiter) {
		int pos = 0;
		int prevPos = -1;
		int count = 0;

		while (pos != -1) {
			pos = text.indexOf(delimiter, prevPos + 1);
			prevPos = pos;
			++count;
		}

		String[] result = new String[count];
		pos = 0;
		int index = 0;

		int prevPos2 = -1;
		while (pos != -1) {
			pos = text.indexOf(delimiter, prevPos2 + 1);
			if (pos == -1) {
				result[index++] = lastLine(text.substring(prevPos2 + 1));
			} else {
				String line = lastLine(text.substring(prevPos2 + 1, pos));
				prevPos2 = pos;
				result[index++] = line;
			}
		}

		return result;
	}

	/**
	 * Keeps only the text after the last newline and trims it, so "x\n y " gives "y".
	 */
	public static String lastLine(String text) {
		if (text == null) return null;

		int pos = 0;
		int lastPos = -1;

		while (pos != -1) {
			pos = text.indexOf('\n', lastPos + 1);
			if (pos != -1) {
				lastPos = pos;
			}
		}

		String result;
		if (lastPos == -1) {
			result = text;
		} else {
			result = text.substring(lastPos + 1);
		}

		result = result.trim();
		return result;
	}

	public static int parseIntSafe(String text) {
		// null maps to -1; other non-numeric text makes parseInt throw NumberFormatException.
		if (text == null) return -1;
		return Integer.parseInt(text);
	}
}
