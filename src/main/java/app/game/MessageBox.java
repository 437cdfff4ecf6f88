package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text box as wide as the screen. The text is wrapped and shown rows lines a page; select or the
 * left soft key turns the page until the last one. "#r" starts a red run and "#" ends it.
 */
public class MessageBox extends ActionEvent
{
	private DisplayController display;

	private String title;
	private String[] lines;
	private int rows;
	private int firstShown;

	private static final int lineHeight = DisplayController.fontHeight + 1;

	public MessageBox(DisplayController display)
	{
		this.display = display;
		width = DisplayController.screenWidth;
	}

	/**
	 * style and extra are not used. A title, such as the speaker's name, takes a line of its own
	 * above the text.
	 */
	public final void init(String text, int rows, byte style, Object extra, String title)
	{
		this.title = title;
		this.rows = rows;
		firstShown = 0;
		Vector v = new Vector();
		DisplayController.wrapText(v, text, width - (borderWidth() << 1) - 4);
		lines = new String[v.size()];
		v.copyInto(lines);
		setSize(width, (title == null ? rows : rows + 1) * lineHeight + (borderHeight() << 1) + 2);
	}

	public final void setText(String text, int rows)
	{
		init(text, rows, (byte)0, null, null);
	}

	/**
	 * True once the last page is shown.
	 */
	public final boolean isFinished()
	{
		return firstShown + rows >= lines.length;
	}

	/**
	 * A page turn clears the key, so the same press cannot also close the box.
	 */
	public final void handleKey(int key)
	{
		if ((key == 16 || key == 32) && !isFinished())
		{
			firstShown += rows;
			display.clearKeys();
			return;
		}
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
		int lineY = y + borderHeight() + 1;
		if (title != null)
		{
			g.setColor(0x0033FF);
			g.drawString(title, textX, lineY, Graphics.LEFT | Graphics.TOP);
			lineY += lineHeight;
		}
		// A run can go on past a line break, so the colour is followed from the first line.
		boolean red = false;
		for (int i = 0; i < lines.length && i < firstShown + rows; i++)
		{
			String line = lines[i];
			int charX = textX;
			for (int c = 0; c < line.length(); c++)
			{
				char ch = line.charAt(c);
				if (ch == '#')
				{
					red = c + 1 < line.length() && line.charAt(c + 1) == 'r';
					if (red) c++;
				} else if (i >= firstShown)
				{
					g.setColor(red ? 0xFF0000 : 0x000000);
					g.drawChar(ch, charX, lineY, Graphics.LEFT | Graphics.TOP);
					charX += DisplayController.font.charWidth(ch);
				}
			}
			if (i >= firstShown) lineY += lineHeight;
		}
		// More pages follow.
		if (!isFinished())
		{
			int arrowX = x + width - borderWidth() - 5;
			int arrowY = y + height - borderHeight() - 2;
			g.setColor(0x383028);
			g.fillTriangle(arrowX, arrowY, arrowX - 3, arrowY - 4, arrowX + 3, arrowY - 4);
		}
	}
}
