package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Overlay screen. DisplayController keeps the bottom one; each screen's above is the screen over
 * it, and the one without an above is on top and gets the keys.
 */
public abstract class ActionEvent
{
	ActionEvent above;

	byte leftButton = -1;
	byte rightButton = -1;

	public int x;
	public int y;
	public int width;
	public int height;

	protected ActionListener listener;

	/**
	 * False while another screen covers this one.
	 */
	protected boolean active = true;

	private int lastKey;

	protected ActionEvent()
	{
	}

	final void addToStack(ActionEvent screen)
	{
		if (above == null)
		{
			setActive(false);
			above = screen;
		} else above.addToStack(screen);
	}

	final void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * keyState stays set while a key is held, so the top screen gets each key once, when it
	 * changes.
	 */
	public final void handleKeys(int key)
	{
		if (key == lastKey) return;
		lastKey = key;
		ActionEvent top = this;
		while (top.above != null) top = top.above;
		top.handleKey(key);
	}

	/**
	 * True when the tap falls inside the top screen and that screen did not take it itself.
	 */
	public final boolean containsPoint(int px, int py)
	{
		if (above != null) return above.containsPoint(px, py);
		return px >= x && px < x + width && py >= y && py < y + height && !handlePointer(px, py);
	}

	/**
	 * Paints this screen, then the ones above it.
	 */
	public final void paintAll(Graphics g)
	{
		g.setClip(0, 0, DisplayController.screenWidth, DisplayController.screenHeight);
		paint(g);
		if (above != null) above.paintAll(g);
	}

	public final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public final void setLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Button image indexes shown while this screen is on top; -1 hides that button.
	 */
	public final void setButtons(byte leftButton, byte rightButton)
	{
		this.leftButton = leftButton;
		this.rightButton = rightButton;
	}

	public final void setListener(ActionListener listener)
	{
		this.listener = listener;
	}

	public final int getX()
	{
		return x;
	}

	public final int getHeight()
	{
		return height;
	}

	/**
	 * Select goes to onEnter, the left soft key to onLeftSoftKey when its button is shown, the right
	 * soft key to onExit when its button is shown. The listener closes the screen itself.
	 */
	protected final boolean consumeKey(int key)
	{
		if (listener == null) return false;
		if (key == 16)
		{
			listener.onEnter(this);
			return true;
		}
		if (key == 32 && leftButton != -1)
		{
			listener.onLeftSoftKey(this);
			return true;
		}
		if (key == 64 && rightButton != -1)
		{
			listener.onExit(this);
			return true;
		}
		return false;
	}

	public static int borderWidth()
	{
		return 3;
	}

	public static int borderHeight()
	{
		return 3;
	}

	/**
	 * A light panel inside a dark and a light line; borderWidth and borderHeight leave both lines
	 * and one pixel clear.
	 */
	public static void drawFrame(int x, int y, int width, int height, Graphics g)
	{
		g.setColor(0xD8C8A0);
		g.fillRect(x, y, width, height);
		g.setColor(0x383028);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(0xCCCCCC);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
	}

	public abstract void handleKey(int key);

	public abstract boolean handlePointer(int px, int py);

	/**
	 * Paints this screen only.
	 */
	public abstract void paint(Graphics g);
}
