/*
 * Builds and drives a nested text menu from one encoded string: loadItems parses it into TextItem
 * entries indexed by id, and each item's intData lists the child ids shown as its rows. openItem
 * and activateItem change the current item, then refreshLayout fills in option values and text,
 * lays out the children, and recountRows counts selectable slots, which selectRow maps to a row
 * and line cursor. handleKey turns held keys into selection moves, option changes, activation or
 * goBack, and sets visible so the next paint redraws. The history arrays hold the parent item and
 * selection for each level entered.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu
{
	public boolean visible;

	/**
	 * Size of the items table, taken from the first field of the encoded string; ids read from the
	 * string index into it directly.
	 */
	private int itemCount;

	public TextItem[] items;
	private TextItem currentItem;
	public int layoutWidth;

	public int menuHeight;

	public SharkGame game;

	public int scrollOffset;
	public int selectedIndex;
	/**
	 * Selectable slots on the current screen: one per unwrapped row plus one per line of each
	 * wrapped row; selectedIndex ranges over these.
	 */
	private int slotCount;
	private int rowCount;
	/**
	 * Sum of line counts over all rows; when it is zero activateItem does nothing.
	 */
	private int itemTotal;
	public int[] rowItems;
	/**
	 * rowCursor indexes rowItems and itemCursor picks a line inside a wrapped row; selectRow
	 * derives both from selectedIndex.
	 */
	public int rowCursor;
	public int itemCursor;

	/**
	 * Parallel stacks of five indexed by historyDepth, so menus can be entered at most five levels
	 * deep.
	 */
	public int[] historyItems;
	public int[] historyRows;
	public int[] historyCursors;
	public int historyDepth;

	public String title;
	private int rowSpacing;
	private boolean singleMode;
	/**
	 * Soft-key sheet shared by all menus; glyphHeight is one sixth of its height, so drawSoftKeys
	 * picks one of six strips by index.
	 */
	public static Image sheetImage;
	public static int glyphHeight;
	public static int sheetWidth;
	public boolean closing;

	public static final String []softKeyLabels = { "Continue", "Back", "Menu", "Select", "Clear", "Exit" };

	public Menu(String title, SharkGame game)
	{
		historyDepth = 0;
		singleMode = false;
		closing = false;
		scrollOffset = 0;
		selectedIndex = 0;
		historyItems = new int[5];
		historyRows = new int[5];
		historyCursors = new int[5];
		visible = true;
		this.title = title;
		this.game = game;
		rowSpacing = Config.lineHeight + 2;
		loadItems();
		// If the sheet fails to load, the exception is dropped and the static fields keep what
		// they held before.
		try
		{
			sheetImage = Image.createImage("/napisy.png");
			glyphHeight = sheetImage.getHeight() / 6;
			sheetWidth = sheetImage.getWidth();
		}
		catch(Exception e) { }
	}

	public void loadItems()
	{
		// parsuj mega-string
		try
		{
		    // Segments are split on '#' and fields on ';'; the first segment carries the item
		    // count, and each later one goes whole to TextItem, which reads its own id.
		    String[] segments = AppUtil.split("40#0;0; ;0;6;1;2;3;4;5;6;#4;0;Options;0;3;11;12;13#11;2;Sound:;1;;2;off;on#12;2;Volume:;1;;6;0;1;2;3;4;5#13;0;Clear High Scores;1;3;17;18;19#17;1;Do you really want to clear High Scores?;#18;1;No;#19;1;Yes;#1;1;Continue;#2;0;New Game;1;3;8;9;10#3;1;Hi Scores;#5;0;Help;1;3;20;21;22#6;0;About;1;1;29#8;0;Begin New Game;1;3;14;15;16#9;2;First map:;1;9#10;3;;1#14;1;You will lose the old game. Do you want to continue?;#15;1;No;#16;1;Yes;#20;0;Controls;1;1;23#21;0;Objects;1;1;24#22;0;Special Platforms;1;1;25#23;3;;1#24;11; ;#25;11; ;#35;1; ;#36;1; ;#29;3;;1#", '#');
			itemCount = Integer.parseInt(AppUtil.split(segments[0], ';')[0]);
			items = new TextItem[itemCount];
			int i = 1;
			// The last segment is never parsed, and segments without a ';' are skipped.
			while(i < segments.length - 1)
			{
				String str = segments[i++];
				if(str == null || str.indexOf(';', 0) == -1)
					continue;
				TextItem newItem = new TextItem(str, this);
				int id = newItem.id;
				// When two segments share an id, the first one parsed is kept.
				if(items[id] == null)
					items[id] = newItem;
			}
		}
		catch(Exception e)
		{
			AppUtil.reportError(e, "Menu Error");
		}
		// On first load the root item 0 is opened. Otherwise goBack returns to the parent with the
		// row that entered the current item still selected, and activateItem enters it again,
		// rebuilding the same screen.
		if(historyDepth == 0)
			openItem(0);
		else
		{
			goBack();
			activateItem();
		}
	}

	public void dispose()
	{
		items = null;
		closing = true;
	}

	public void paint(Graphics graphics)
		throws Exception
	{
		if(!visible)
			return;
		graphics.setClip(0, 0, SharkGame.screenWidth, SharkGame.screenHeight);
		graphics.setFont(Config.font);
		// Single mode shows only the first child row, starting at line itemCursor inside a fixed
		// clip window; this path returns before visible is cleared, so it repaints on every call.
		if(singleMode)
		{
			graphics.drawImage(game.menu2Image, 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(22, 73, 132, 126);
			items[rowItems[0]].paint(graphics, 88, 75 + rowSpacing * scrollOffset, itemCursor, rowSpacing, 2236979);
			drawSoftKeys(graphics, -1, 1);
			return;
		}
		int rowIndex = 0;
		int x;
		int y;
		if(currentItem.intData.flags == 1)
		{
			graphics.drawImage(game.menu2Image, 0, 0, Graphics.TOP | Graphics.LEFT);
			x = 88;
			y = 73;
		} else
		{
			graphics.drawImage(game.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			x = 51;
			y = 96;
		}
		// Items 21 and 22 pair each line of their first row with an icon, stepping 27 pixels per
		// line. Line n uses column n of the image, right-aligned at x 150, and for item 22 the
		// help image is cut into five equal columns.
		if(currentItem.id == 21 || currentItem.id == 22)
		{
			int color = 2236979;
			int itemY = 73;
			RenderBuffer buffer = game.renderBuffer;
			Image itemsImage = null;
			int itemIconWidth;
			int itemIconHeight;
			if(currentItem.id == 21)
			{
				itemsImage = game.player.itemsImage;
				itemIconWidth = game.player.itemIconWidth;
				itemIconHeight = game.player.itemIconHeight;
			} else
			{
				itemsImage = game.helpImage;
				itemIconWidth = itemsImage.getWidth() / 5;
				itemIconHeight = itemsImage.getHeight();
			}
			for(int index = 0; index < items[rowItems[0]].lineCount; index++)
			{
				items[rowItems[0]].paint(graphics, 68, itemY, index, rowSpacing, color);
				GraphicsUtil.drawRegionAnchored(graphics, itemsImage, itemIconWidth * index, 0, itemIconWidth, itemIconHeight, 0, 150, itemY - 4, Graphics.TOP | Graphics.RIGHT);
				itemY += 27;
			}

			drawSoftKeys(graphics, -1, 1);
		} else
		{
			// rowIndex counts slots the same way selectRow does, so the row or line whose slot
			// equals selectedIndex gets the highlight colour.
			for(int row = 0; row < rowCount; row++)
				if(!items[rowItems[row]].wrapped)
				{
					int rows;
					if(rowIndex == selectedIndex)
						rows = items[rowItems[row]].paint(graphics, x, y, 0, rowSpacing, 14544537);
					else
						rows = items[rowItems[row]].paint(graphics, x, y, 0, rowSpacing, 2236979);
					// paint returns how many screen lines the row used, and y moves down by that
					// many line steps; screens other than the root add 3 pixels after each
					// unwrapped row.
					y += rowSpacing * rows;
					if(currentItem.id != 0)
						y += 3;
					rowIndex++;
				} else
				{
					for(int j = 0; j < items[rowItems[row]].lineCount; j++)
					{
						int rows;
						if(rowIndex == selectedIndex)
							rows = items[rowItems[row]].paint(graphics, x, y, j, rowSpacing, 14544537);
						else
							rows = items[rowItems[row]].paint(graphics, x, y, j, rowSpacing, 2236979);
						y += rowSpacing * rows;
						rowIndex++;
					}

				}

			if(currentItem.id != 0)
				drawSoftKeys(graphics, 3, 1);
			else
				drawSoftKeys(graphics, 3, 5);
		}
		// Cleared so nothing is redrawn until handleKey sees a key and sets it again.
		visible = false;
		graphics.setClip(0, 0, SharkGame.screenWidth, SharkGame.screenHeight);
	}

	public void handleKey()
	{
		int key = game.getHeldKey();
		// A consumed key or no key leaves the menu and its visible flag unchanged.
		if(game.keyConsumed || key == 0)
			return;
		visible = true;
		// Key -7 goes back in every mode; at the root, or on item 40 or 50, that ends the
		// application.
		if(key == -7)
		{
			game.clearInput();
			goBack();
			return;
		}
		if(!singleMode)
		{
			// Input is cleared before dispatch so the same held key is not handled again on the
			// next call.
			game.clearInput();
			switch(key)
			{
			case -1:
				moveSelection(-1);
				// Keeps stepping the same way past rows whose state is -1, so a disabled entry is
				// never left selected.
				while(items[rowItems[rowCursor]].state == -1) 
					moveSelection(-1);
				break;

			case -2:
				moveSelection(1);
				while(items[rowItems[rowCursor]].state == -1) 
					moveSelection(1);
				break;

			case -3:
			case -4:
				// Keys -3 and -4 change values only on rows of type 2 or 12, stepping the choice
				// down or up, then relayout to show it.
				if(items[rowItems[rowCursor]].type == 2 || items[rowItems[rowCursor]].type == 12)
				{
					if(key == -3)
						applyOption(rowItems[rowCursor], -1);
					else
						applyOption(rowItems[rowCursor], 1);
					refreshLayout();
				}
				break;

			case -5:
			case -6:
				activateItem();
				break;
			}
		} else
		{
			// In single mode keys scroll the text instead of moving a selection, and -5 scrolls
			// forward like -2.
			if(key == -1)
				scrollList(-1);
			if(key == -2 || key == -5)
				scrollList(1);
		}
	}

	public void moveSelection(int delta)
	{
		selectedIndex += delta;
		// Selection wraps: going back from slot 0 lands on the last slot, and going past the last
		// lands on 0.
		if(selectedIndex < 0)
			selectedIndex = slotCount - 1;
		if(selectedIndex >= slotCount)
			selectedIndex = 0;
		selectRow(selectedIndex);
	}

	public void scrollList(int delta)
	{
		// Does nothing while bit 0 of game.keyRepeat is set.
		if((game.keyRepeat & 1) == 1)
			return;
		selectedIndex += delta;
		// Lines that fit the 124 pixel window. With a row spacing of 14 it is 124 / 13 = 9, so
		// selectedIndex stays between 0 and slotCount - 9.
		int step = 124 / (rowSpacing - 1);
		if(selectedIndex > slotCount - step)
			selectedIndex = slotCount - step;
		if(selectedIndex < 0)
			selectedIndex = 0;
		itemCursor = selectedIndex;
	}

	public void selectRow(int target)
	{
		// Walks target slots from the top. For rows A unwrapped, B wrapped with 3 lines, and C,
		// target 3 gives rowCursor 1 and itemCursor 2, and target 4 gives rowCursor 2 and
		// itemCursor 0.
		rowCursor = 0;
		itemCursor = 0;
		for(int i = 0; i < target; i++)
			if(!items[rowItems[rowCursor]].wrapped)
			{
				rowCursor++;
				itemCursor = 0;
			} else
			{
				if(itemCursor < items[rowItems[rowCursor]].lineCount - 1)
				{
					itemCursor++;
				} else
				{
					rowCursor++;
					itemCursor = 0;
				}
			}

	}

	public void openItem(int id)
	{
		TextItem item = items[id];
		// Opening clears history, runs the item's action, and then selects the first enabled slot.
		historyDepth = 0;
		handleItemAction(id);
		currentItem = item;
		refreshLayout();
		clampSelection();
	}

	public void activateItem()
	{
		if(itemTotal == 0)
			return;
		int id = rowItems[rowCursor];
		TextItem item = items[id];
		int type = item.type;
		handleItemAction(id);
		// dispose sets closing when the action's goBack closed the root; the flag is reset and the
		// disposed menu is not touched further.
		if(closing)
		{
			closing = false;
			return;
		}
		// Types 0 and 10 open a submenu: the current item and selection are pushed so goBack can
		// restore them.
		if(type == 0 || type == 10)
		{
			historyItems[historyDepth] = currentItem.id;
			historyRows[historyDepth] = selectedIndex;
			historyCursors[historyDepth] = itemCursor;
			historyDepth++;
			currentItem = item;
			updateFlags();
			refreshLayout();
			clampSelection();
		}
		// Activating a choice row steps its value forward, as key -4 does.
		if(type == 2 || type == 12)
		{
			applyOption(rowItems[rowCursor], 1);
			refreshLayout();
		}
	}

	public void refreshLayout()
	{
		// menuHeight is the height passed to each child's layout: 108 for items 21 and 22 with
		// flags 1, 132 for other items with flags 1, and 80 otherwise.
		switch(currentItem.intData.flags)
		{
		case 1:
			if(currentItem.id == 21 || currentItem.id == 22)
				menuHeight = 108;
			else
				menuHeight = 132;
			break;

		default:
			menuHeight = 80;
			break;
		}
		// Disable states are set before layout so recountRows and clampSelection already see them.
		updateItemFlags(currentItem.id);
		int[] ids = currentItem.intData.values;
		for(int i = currentItem.intData.count - 1; i >= 0; i--)
		{
			TextItem item = items[ids[i]];
			if(item.type == 3)
				setItemText(ids[i]);
			if(item.type == 2)
			{
				item.choiceData.index = getOptionValue(ids[i]);
				saveItemState(ids[i]);
			}
			if(item.wrapped)
			{
				loadItemContent(ids[i]);
				if(item.type == 12)
				{
					item.selected = getItemArray(ids[i]);
					saveItemState(ids[i]);
				}
			}
			item.layout(menuHeight, Config.font);
		}

		// Slot counts come from the line counts layout produced, so they are taken after every
		// child is laid out.
		recountRows();
	}

	public void goBack()
	{
		// With no history, or on item 40 or 50, going back ends the application instead of popping
		// a level; only from root item 0 is the menu disposed first.
		if(historyDepth == 0 || currentItem.id == 40 || currentItem.id == 50)
		{
			if(currentItem.id == 0)
				dispose();
			SharkGame.runState = 30;
			game.midlet.destroyApp(false);
			game.midlet.notifyDestroyed();
			return;
		}
		for(int i = 0; i < rowCount; i++)
			items[rowItems[i]].release();

		historyDepth--;
		int id = historyItems[historyDepth];
		currentItem = items[id];
		updateFlags();
		refreshLayout();
		// The selection saved on entry is restored and mapped back to a row and line.
		selectedIndex = historyRows[historyDepth];
		selectRow(selectedIndex);
		layoutWidth = currentItem.intData.tag;
	}

	public void setItemText(int id)
	{
		TextItem item = items[id];
		String s = "";
		switch(id)
		{
		case 10:
			s = " \nYou have " + SharkGame.unlockedLevels + "/" + game.levelCount + " unlocked levels";
			break;

		case 23:
			s = "UP(2) - Accelerate\nDOWN(8) - Slow down\nRIGHT(6) - Right\nLEFT(4) - Left\nFIRE(5) - Jump";
			break;

		case 29:
			s = "Buddy The Shark 3D v1.0\n\nCopyrights 2005\nAll Rights Reserved\n\nAcme Studio\nJohn Doe\n\nPowered by\nAcme Terrain Engine\n\nLead Programmer:\nJohn Doe\n\nLevels:\nRichard Roe\n\nGraphics:\nMary Major\n\nMusic:\nJane 'Nomad' Smith";
			break;
		}
		// Text from the encoded string, when present, comes first with the generated text
		// appended; for ids other than 10, 23 and 29 only that text remains.
		if(item.text != null)
			item.label = item.text + s;
		else
			item.label = s;
	}

	public void loadItemContent(int id)
	{
		switch(id)
		{
		case 24:
			items[id].lines = LevelNames.objectNames;
			break;

		case 25:
			items[id].lines = LevelNames.platformNames;
			break;
		}
		// For ids other than 24 and 25 the item keeps the lines it already has, and only their
		// count is refreshed.
		items[id].lineCount = items[id].lines.length;
	}

	public void updateFlags()
	{
		switch(currentItem.id)
		{
		case 6:
		case 20:
			singleMode = true;
			break;

		default:
			singleMode = false;
			break;
		}
	}

	public void updateItemFlags(int id)
	{
		// State -1 marks entries navigation skips: item 14 under 8, 10 under 2, 17 under 13, and
		// item 1 under the root unless a game is in progress.
		switch(id)
		{
		case 8:
			items[14].state = -1;
			break;
		
		case 0:
			if(SharkGame.gameInProgress == 1)
				items[1].state = 1;
			else
				items[1].state = -1;
			break;

		case 2:
			items[10].state = -1;
			break;

		case 13:
			items[17].state = -1;
			break;
		}
	}

	public void applyOption(int id, int value)
	{
		// adjustChoice returns the new value, which is copied into the matching game setting; for
		// item 12 the volume is 20 times it, so value 3 gives 60.
		int result = items[id].adjustChoice(0, value, itemCursor);
		switch(id)
		{
		case 9:
			SharkGame.selectedLevel = result;
			break;

		case 11:
			SharkGame.soundEnabled = result;
			break;

		case 12:
			SharkGame.optionLevel = result;
			game.sound.setVolume(result * 20);
			break;
		}
	}

	public int getOptionValue(int id)
	{
		switch(id)
		{
		case 9:
			return SharkGame.selectedLevel;

		case 11:
			return SharkGame.soundEnabled;

		case 12:
			return SharkGame.optionLevel;
		}
		// Ids without a backing setting give -1.
		return -1;
	}

	public int[] getItemArray(int id)
	{
		return null;
	}

	public void handleItemAction(int id)
	{
		// Case 19 clears scores, then falls through to goBack like 14, 15, 17 and 18. Case 8
		// starts the selected map like 16 unless a game is in progress.
		switch(id)
		{
		case 19:
			game.clearScores();

		case 14:
		case 15:
		case 17:
		case 18:
			goBack();
			break;

		case 1:
			game.restartMap();
			break;

		case 8:
			if(SharkGame.gameInProgress == 1)
				break;

		case 16:
			game.startSelectedMap();
			break;

		case 3:
			game.startNameEntry(-1);
			break;
		}
	}

	public void clampSelection()
	{
		selectedIndex = 0;
		selectRow(selectedIndex);
		// Moves down from slot 0 past disabled rows, so a row with state -1 is never the initial
		// selection.
		while(items[rowItems[rowCursor]].state == -1) 
		{
			selectedIndex++;
			selectRow(selectedIndex);
		}
	}

	public void recountRows()
	{
		slotCount = 0;
		itemTotal = 0;
		rowItems = currentItem.intData.values;
		rowCount = currentItem.intData.count;
		if(singleMode)
		{
			// In single mode the scroll range is lineCounts[0] of the first row.
			slotCount = items[rowItems[0]].lineCounts[0];
			itemTotal = slotCount;
			return;
		}
		for(int i = 0; i < rowCount; i++)
		{
			TextItem item = items[rowItems[i]];
			if(!item.wrapped)
			{
				slotCount++;
				itemTotal += item.lineCounts[0];
			} else
			{
				slotCount += item.lineCount;
				for(int j = 0; j < item.lineCount; j++)
					itemTotal += item.lineCounts[j];
			}
		}

	}

	public void saveItemState(int id)
	{
		switch(id)
		{
		case 9:
			items[id].choiceData.options = game.getLevelNames();
			// The options hold every level name, but count limits the choice to the unlocked
			// levels.
			items[id].choiceData.count = SharkGame.unlockedLevels;
			break;
		}
	}

	public static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey)
	{
		graphics.setClip(0, 0, SharkGame.screenWidth, SharkGame.screenHeight);
		// A negative index hides that key. The labels sit 1 px in from the bottom corners,
		// right-aligned and left-aligned.
		if(rightKey >= 0)
			GraphicsUtil.drawRegionAnchored(graphics, sheetImage, 0, rightKey * glyphHeight, sheetWidth, glyphHeight, 0, SharkGame.screenWidth - 1, SharkGame.screenHeight - glyphHeight - 1, Graphics.TOP | Graphics.RIGHT);
		if(leftKey >= 0)
			GraphicsUtil.drawRegionAnchored(graphics, sheetImage, 0, leftKey * glyphHeight, sheetWidth, glyphHeight, 0, 1, SharkGame.screenHeight - glyphHeight - 1, Graphics.TOP | Graphics.LEFT);
	}
}
