package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * List menu. rows counts the title row too; with more items than rows the list scrolls with the
 * cursor. A disabled item is greyed and cannot be confirmed.
 */
public class ChoiceMenu extends ActionEvent
{
	private String title;
	private String[] items;
	private int[] values;
	private boolean[] disabled;

	private int selected;
	private int firstShown;
	private int shownRows;

	private DisplayController display;

	/**
	 * 0 while open, 1 once an item is confirmed, -1 once cancelled.
	 */
	private int result;

	private static final int rowHeight = DisplayController.fontHeight + 2;

	/**
	 * extra is not used; every caller passes null.
	 */
	public ChoiceMenu(int width, int rows, String title, String[] items, Object extra, int[] values,
			DisplayController display)
	{
		this.title = title;
		this.items = items;
		this.values = values;
		this.display = display;
		shownRows = title == null ? rows : rows - 1;
		setSize(width, rows * rowHeight + (borderHeight() << 1));
		setLocation((DisplayController.screenWidth - width) >> 1, (DisplayController.screenHeight - height) >> 1);
	}

	public final void setSelected(int index)
	{
		selected = index;
		if (selected >= shownRows) firstShown = selected - shownRows + 1;
	}

	public final int getSelectedIndex()
	{
		return selected;
	}

	/**
	 * The selected index when the menu has no values.
	 */
	public final int getSelectedValue()
	{
		return values == null ? selected : values[selected];
	}

	public final String getSelectedText()
	{
		return items[selected];
	}

	public final String getItemText(int index)
	{
		return items[index];
	}

	public final void setItemText(String text, int index)
	{
		items[index] = text;
	}

	/**
	 * true marks an item that cannot be chosen.
	 */
	public final void setDisabled(boolean[] disabled)
	{
		this.disabled = disabled;
	}

	/**
	 * Up and down wrap around the list. A handled key is cleared, so a held key acts once.
	 */
	public final void handleKey(int key)
	{
		if (key == 1)
		{
			if (--selected < 0) selected = items.length - 1;
		} else if (key == 2)
		{
			if (++selected == items.length) selected = 0;
		} else if (key == 16 || key == 32 && leftButton != -1)
		{
			if (disabled != null && disabled[selected]) return;
			result = 1;
		} else if (key == 64 && rightButton != -1)
		{
			result = -1;
		} else return;
		if (selected < firstShown) firstShown = selected;
		else if (selected >= firstShown + shownRows) firstShown = selected - shownRows + 1;
		display.clearKeys();
		consumeKey(key);
	}

	public final boolean handlePointer(int px, int py)
	{
		return false;
	}

	public final void paint(Graphics g)
	{
		drawFrame(x, y, width, height, g);
		int textX = x + borderWidth() + 2;
		int rowY = y + borderHeight() + 1;
		if (title != null)
		{
			g.setColor(0xFF0000);
			g.drawString(title, x + (width >> 1), rowY, Graphics.HCENTER | Graphics.TOP);
			rowY += rowHeight;
		}
		for (int i = firstShown; i < firstShown + shownRows && i < items.length; i++)
		{
			if (i == selected && active)
			{
				g.setColor(0x30AEC9);
				g.fillRect(x + borderWidth(), rowY - 1, width - (borderWidth() << 1), rowHeight);
			}
			g.setColor(disabled != null && disabled[i] ? 0x808080 : 0x000000);
			g.drawString(items[i], textX, rowY, Graphics.LEFT | Graphics.TOP);
			rowY += rowHeight;
		}
		// Triangles at the right edge tell that more items lie above or below the shown rows.
		int arrowX = x + width - borderWidth() - 5;
		int listTop = y + height - borderHeight() - shownRows * rowHeight;
		int listBottom = y + height - borderHeight();
		g.setColor(0x383028);
		if (firstShown > 0)
			g.fillTriangle(arrowX, listTop + 1, arrowX - 3, listTop + 5, arrowX + 3, listTop + 5);
		if (firstShown + shownRows < items.length)
			g.fillTriangle(arrowX, listBottom - 2, arrowX - 3, listBottom - 6, arrowX + 3, listBottom - 6);
	}

	/**
	 * Blocks until an item is confirmed or the menu is cancelled. Returns the item's value, or its
	 * index when returnValue is false, and -1 on cancel.
	 */
	public static byte show(boolean returnValue, ChoiceMenu menu, DisplayController display)
	{
		return show(returnValue, menu, null, display);
	}

	/**
	 * Like show, with texts[i] shown in a text box at the bottom while item i is selected.
	 */
	public static byte show(boolean returnValue, ChoiceMenu menu, String[] texts, DisplayController display)
	{
		MessageBox box = null;
		if (texts != null)
		{
			box = new MessageBox(display);
			display.pushScreen(box);
		}
		display.pushScreen(menu);
		menu.result = 0;
		int shown = -1;
		while (menu.result == 0)
		{
			if (box != null && shown != menu.selected)
			{
				shown = menu.selected;
				box.setText(texts[shown], 3);
				box.setLocation(0, DisplayController.screenHeight - box.getHeight());
			}
			int key = display.getKeyState();
			if (key != 0) menu.handleKey(key);
			display.flushGraphics();
			try
			{
				Thread.sleep(20L);
			} catch (Exception ex)
			{
			}
		}
		display.popScreen();
		if (box != null) display.popScreen();
		if (menu.result == -1) return -1;
		return (byte)(returnValue ? menu.getSelectedValue() : menu.selected);
	}
}
